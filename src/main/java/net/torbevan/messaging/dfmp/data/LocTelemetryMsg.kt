/*
 * Carries a location fix with accuracy, bearing and speed, plus battery level and charging state,
 * where every field is nullable and defaults to null.
 */
package net.torbevan.messaging.dfmp.data

import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

class LocTelemetryMsg(
    time: Long? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var altitude: Double? = null,
    var accuracy: Float? = null,
    var bearing: Float? = null,
    var speed: Float? = null,
    var batteryLevel: Int? = null,
    var batteryCharging: Boolean? = null
) : DfmpMsg(Types.LOC_TELEMETRY, time) {
    companion object {
        const val BATTERY_LEVEL_UNDEFINED = 0
    }
}
