/*
 * Extension functions that convert between the database entity types and the app's user, device
 * and telemetry objects. Reading from the database, each converter creates an empty app object,
 * copies the matching subentity's fields into it through a private populate helper, and returns
 * it. Writing to the database, subentities are built first and then wrapped in the table entity,
 * with the owning id passed in separately for telemetry rows. Telemetry time is held as a `Date`
 * in the app and as epoch milliseconds in the database.
 */
package net.torbevan.apps.locatenow.data

import java.util.Date

import net.torbevan.apps.locatenow.data.db.entities.DeviceTelemetryDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackableDeviceDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackableUserDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackerUserDbEntity
import net.torbevan.apps.locatenow.data.db.entities.UserTelemetryDbEntity
import net.torbevan.apps.locatenow.data.db.entities.relations.TrackableDeviceAndTelemetry
import net.torbevan.apps.locatenow.data.db.entities.relations.TrackableUserAndTelemetry
import net.torbevan.apps.locatenow.data.db.entities.sub.DeviceDbSubentity
import net.torbevan.apps.locatenow.data.db.entities.sub.TelemetryDbSubentity
import net.torbevan.apps.locatenow.data.db.entities.sub.UserDbSubentity
import net.torbevan.apps.locatenow.entities.AppDevice
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.Telemetry

/**
 * Copies the fields into the given user and returns that same instance so callers can chain on it.
 */
private fun UserDbSubentity.populateUser(u: AppUser): AppUser {
    u.id = userId
    u.displayName = displayName
    u.pic = pic
    u.username = username
    u.email = email
    u.status = status
    u.userType = userType

    return u
}

private fun DeviceDbSubentity.populateDevice(d: AppDevice): AppDevice {
    d.id = deviceId
    d.displayName = displayName
    d.pic = pic

    return d
}

private fun TelemetryDbSubentity.populateTelemetry(t: Telemetry): Telemetry {
    // A null time stays null; otherwise the stored milliseconds become a Date, so 1000 maps to one
    // second after the epoch.
    t.time = if (time != null) Date(time) else null
    t.latitude = latitude
    t.longitude = longitude
    t.altitude = altitude
    t.accuracy = accuracy
    t.bearing = bearing
    t.speed = speed
    t.batteryLevel = batteryLevel
    t.batteryCharging = batteryCharging

    return t
}

/**
 * Fills the user fields, then attaches the converted telemetry row from the same relation.
 */
fun TrackableUserAndTelemetry.toAppUser(): AppUser {
    val au = AppUser()

    user.userSubentity.populateUser(au)
    au.telemetry = telemetry.toTelemetry()

    return au
}

fun TrackableDeviceAndTelemetry.toAppDevice(): AppDevice {
    val ad = AppDevice()

    device.deviceSubentity.populateDevice(ad)
    ad.telemetry = telemetry.toTelemetry()

    return ad
}

/**
 * A tracker user has no telemetry relation, so the user's telemetry keeps whatever AppUser sets by
 * default.
 */
fun TrackerUserDbEntity.toAppUser(): AppUser {
    val au = AppUser()

    userSubentity.populateUser(au)

    return au
}

fun UserTelemetryDbEntity.toTelemetry(): Telemetry {
    val t = Telemetry()

    telemetrySubentity.populateTelemetry(t)

    return t
}

fun DeviceTelemetryDbEntity.toTelemetry(): Telemetry {
    val t = Telemetry()

    telemetrySubentity.populateTelemetry(t)

    return t
}

/**
 * Arguments are positional and must stay in the subentity constructor's parameter order; `id`
 * fills the field read back as `userId`.
 */
fun AppUser.toUserDbSubentity(): UserDbSubentity {
    return UserDbSubentity(
        id, displayName,
        pic, username,
        email, status,
        userType
    )
}

fun AppDevice.toDeviceDbSubentity(): DeviceDbSubentity {
    return DeviceDbSubentity(
        id, displayName,
        pic
    )
}

/**
 * `time?.time` turns the Date into epoch milliseconds and keeps null, reversing the conversion
 * done when reading.
 */
fun Telemetry.toDbSubentity(): TelemetryDbSubentity {
    return TelemetryDbSubentity(
        time?.time, latitude,
        longitude, altitude,
        accuracy, bearing, speed,
        batteryLevel, batteryCharging
    )
}

/**
 * Only the subentity is named; any other constructor parameters take their defaults.
 */
fun AppUser.toTrackableUserDbEntity(): TrackableUserDbEntity {
    return TrackableUserDbEntity(userSubentity = toUserDbSubentity())
}

fun AppDevice.toTrackableDeviceDbEntity(): TrackableDeviceDbEntity {
    return TrackableDeviceDbEntity(deviceSubentity = toDeviceDbSubentity())
}

fun AppUser.toTrackerUserDbEntity(): TrackerUserDbEntity {
    return TrackerUserDbEntity(userSubentity = toUserDbSubentity())
}

/**
 * The owner id is supplied by the caller because the telemetry fields carry no owner of their own.
 */
fun Telemetry.toUserTelemetryDbEntity(userId: Long): UserTelemetryDbEntity {
    return UserTelemetryDbEntity(userId, toDbSubentity())
}

fun Telemetry.toDeviceTelemetryDbEntity(deviceId: Long): DeviceTelemetryDbEntity {
    return DeviceTelemetryDbEntity(deviceId, toDbSubentity())
}
