package net.torbevan.apps.locatenow.data.db.entities.sub

import androidx.room.ColumnInfo

/**
 * Only userId is non-nullable; status and userType are nullable integer columns.
 */
data class UserDbSubentity(
    @ColumnInfo val userId: Long,
    @ColumnInfo val displayName: String?,
    @ColumnInfo val pic: String?,
    @ColumnInfo val username: String?,
    @ColumnInfo val email: String?,
    @ColumnInfo val status: Int?,
    @ColumnInfo val userType: Int?
)
