/*
 * Room row holding telemetry for one user. The user id is the primary key, so the table holds at
 * most one row per user, and the telemetry fields are embedded as columns.
 */
package net.torbevan.apps.locatenow.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import net.torbevan.apps.locatenow.data.db.entities.sub.TelemetryDbSubentity

@Entity(tableName = UserTelemetryDbEntity.TABLE_NAME)
class UserTelemetryDbEntity(
    @PrimaryKey @ColumnInfo(name = "telemetry_user_id") var userId: Long,
    @Embedded val telemetrySubentity: TelemetryDbSubentity
) {
    companion object {
        const val TABLE_NAME = "user_telemetry"
    }
}
