/*
 * User client that holds account fields, length limits, type codes and status strings, and extends
 * the displayable content comparison to cover all of its own fields.
 */
package net.torbevan.entities

import net.torbevan.data.constants.ClientTypes
import net.torbevan.entities.base.DisplayableClient

open class User: DisplayableClient(ClientTypes.USER) {
    var username: String? = null
    var email: String? = null
    var status: String? = null
    /**
     * Intended for the TYPE_PERSONAL or TYPE_CORPORATE code, and null until set.
     */
    var userType: Int? = null

    companion object {
        const val USERNAME_LENGTH_MIN = 2
        const val USERNAME_LENGTH_MAX = 32
        const val EMAIL_LENGTH_MAX = 64
        const val DISPLAYNAME_LENGTH_MAX = 32

        const val TYPE_PERSONAL = 0
        const val TYPE_CORPORATE = 1

        const val STATUS_BLOCKED = "blocked"
        const val STATUS_NONVERIFIED = "notverified"
        const val STATUS_SUSPENDED = "suspended"
        const val STATUS_ACTIVE = "active"
    }

    /**
     * Unlike equals, which looks only at type and id, this compares the display fields through
     * super plus every user field, and it is false for any non-User.
     */
    override fun contentEquals(other: Any?): Boolean {
        return other is User &&
                super.contentEquals(other) &&
                username == other.username &&
                email == other.email &&
                status == other.status &&
                userType == other.userType
    }
}
