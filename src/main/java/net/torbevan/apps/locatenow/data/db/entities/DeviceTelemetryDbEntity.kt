/*
 * Room row holding telemetry for one device. The device id is the primary key, so the table holds
 * at most one row per device, and the telemetry fields are embedded as columns.
 */
package net.torbevan.apps.locatenow.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import net.torbevan.apps.locatenow.data.db.entities.sub.TelemetryDbSubentity

@Entity(tableName = DeviceTelemetryDbEntity.TABLE_NAME)
class DeviceTelemetryDbEntity(
    @PrimaryKey @ColumnInfo(name = "telemetry_device_id") var deviceId: Long,
    @Embedded val telemetrySubentity: TelemetryDbSubentity
) {
    companion object {
        const val TABLE_NAME = "device_telemetry"
    }
}
