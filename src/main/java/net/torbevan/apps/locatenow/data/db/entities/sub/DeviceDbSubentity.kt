/*
 * Device columns for Room: deviceId is required, while displayName and pic may be null.
 */
package net.torbevan.apps.locatenow.data.db.entities.sub

import androidx.room.ColumnInfo

data class DeviceDbSubentity(
    @ColumnInfo val deviceId: Long,
    @ColumnInfo val displayName: String?,
    @ColumnInfo val pic: String?
)
