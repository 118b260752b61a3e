package net.torbevan.apps.locatenow.entities

import java.io.Serializable
import java.util.Date

/**
 * A client's last known telemetry; any value may be unknown (null).
 */
class Telemetry : Serializable {
    var time: Date? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var altitude: Double? = null
    var accuracy: Float? = null
    var bearing: Float? = null
    var speed: Float? = null
    var batteryLevel: Int? = null
    var batteryCharging: Boolean? = null

    /**
     * True when either coordinate is missing; NaN, as sent for a missing coordinate, counts as
     * missing too.
     */
    fun locCoordsEmpty(): Boolean {
        val lat = latitude ?: return true
        val lng = longitude ?: return true
        return lat.isNaN() || lng.isNaN()
    }
}
