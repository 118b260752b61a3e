package net.torbevan.apps.locatenow.data.db.entities

import net.torbevan.apps.locatenow.data.db.entities.sub.DeviceDbSubentity

/**
 * id defaults to null, so an instance can exist before it has one.
 */
class TrackableDeviceDbEntity(var id: Long? = null, val deviceSubentity: DeviceDbSubentity) {
    companion object {
        const val TABLE_NAME = "trackable_devices"
    }
}
