package net.torbevan.apps.locatenow.data.db.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import net.torbevan.apps.locatenow.data.db.entities.sub.UserDbSubentity

/**
 * id defaults to null, so an instance can exist before it has one.
 */
@Entity(tableName = TrackableUserDbEntity.TABLE_NAME)
class TrackableUserDbEntity(
    @PrimaryKey(autoGenerate = true) var id: Long? = null, @Embedded val userSubentity: UserDbSubentity
) {
    companion object {
        const val TABLE_NAME = "trackable_users"
    }
}
