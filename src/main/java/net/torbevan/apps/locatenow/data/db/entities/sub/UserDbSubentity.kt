package net.torbevan.apps.locatenow.data.db.entities.sub

import androidx.room.ColumnInfo

/**
 * Only userId is non-nullable; status is a nullable text column and userType a nullable integer one.
 */
data class UserDbSubentity(
    @ColumnInfo val userId: Long,
    @ColumnInfo val displayName: String?,
    @ColumnInfo val pic: String?,
    @ColumnInfo val username: String?,
    @ColumnInfo val email: String?,
    @ColumnInfo val status: String?,
    @ColumnInfo val userType: Int?
)
