/*
 * Base identity in which two clients are equal when their type code and id match, and the hash
 * comes from the same type_id string.
 */
package net.torbevan.entities.base

import java.io.Serializable

open class Client(val clientType: Int, var id: Long = 0): Serializable {
    override fun equals(other: Any?): Boolean {
        if (other !is Client) {
            return false
        }

        return clientType == other.clientType && id == other.id
    }

    /**
     * For example, type 1 with id 42 gives "1_42".
     */
    override fun toString(): String {
        return "${clientType}_${id}"
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }
}
