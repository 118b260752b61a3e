/*
 * Mutable holder for one user's fields as sent by the server, with defaults for absent values.
 */
package net.torbevan.api.responses

class UserResponseElement {

    var id: Long = 0

    /**
     * Default 0 equals TYPE_PERSONAL.
     */
    var type: Int = 0
        companion object {
            const val TYPE_CORPORATE = 1
            const val TYPE_PERSONAL = 0
        }

    var username: String = ""

    var display_name: String = ""
    var email: String = ""
    var pic: String = ""
}
