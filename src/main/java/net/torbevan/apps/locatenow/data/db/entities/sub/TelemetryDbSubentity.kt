/*
 * Telemetry columns for Room, every one nullable, so a row can leave its time, position, motion or
 * battery values empty and still map.
 */
package net.torbevan.apps.locatenow.data.db.entities.sub

import androidx.room.ColumnInfo

data class TelemetryDbSubentity(
    @ColumnInfo val time: Long?,
    @ColumnInfo val latitude: Double?,
    @ColumnInfo val longitude: Double?,
    @ColumnInfo val altitude: Double?,
    @ColumnInfo val accuracy: Float?,
    @ColumnInfo val bearing: Float?,
    @ColumnInfo val speed: Float?,
    @ColumnInfo val batteryLevel: Int?,
    @ColumnInfo val batteryCharging: Boolean?
)
