/*
 * Converts received DFMP messages into the app's Telemetry and TrackingRequest entities.
 */
package net.torbevan.apps.locatenow.messaging

import java.util.Date

import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.TrackingRequest
import net.torbevan.messaging.dfmp.data.LocTelemetryMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

fun LocTelemetryMsg.toEntity() = Telemetry().also { entity ->
    entity.time = time?.let { Date(it) }
    entity.latitude = latitude
    entity.longitude = longitude
    entity.altitude = altitude
    entity.accuracy = accuracy
    // A NaN bearing or speed is stored as null, the same as a missing value.
    entity.bearing = bearing.takeUnless { it == null || it.isNaN() }
    entity.speed = speed.takeUnless { it == null || it.isNaN() }
    entity.batteryLevel = batteryLevel
    entity.batteryCharging = batteryCharging
}

fun DfmpMsg.toTrackingRequest() = TrackingRequest().also { entity ->
    entity.time = time ?: 0
    entity.sender = sender
}
