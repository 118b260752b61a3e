package net.torbevan.apps.locatenow.data.db.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import net.torbevan.apps.locatenow.data.db.entities.sub.DeviceDbSubentity

/**
 * id defaults to null, so an instance can exist before it has one.
 */
@Entity(tableName = TrackableDeviceDbEntity.TABLE_NAME)
class TrackableDeviceDbEntity(@PrimaryKey(autoGenerate = true) var id: Long? = null, @Embedded val deviceSubentity: DeviceDbSubentity) {
    companion object {
        const val TABLE_NAME = "trackable_devices"
    }
}
