package net.torbevan.apps.locatenow.data.db.entities

import net.torbevan.apps.locatenow.data.db.entities.sub.UserDbSubentity

/**
 * id defaults to null, so an instance can exist before it has one.
 */
class TrackerUserDbEntity(
    var id: Long? = null, val userSubentity: UserDbSubentity
) {
    companion object {
        const val TABLE_NAME = "tracker_users"
    }
}
