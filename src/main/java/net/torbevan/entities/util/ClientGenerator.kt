/*
 * Maps a ClientTypes code to a new User or Device carrying the given id, and returns null for any
 * other code.
 */
package net.torbevan.entities.util

import net.torbevan.data.constants.ClientTypes
import net.torbevan.entities.Device
import net.torbevan.entities.User
import net.torbevan.entities.base.Client

@Deprecated(message = "a base `Client` class should be used directly instead of this generator")
class ClientGenerator {
    companion object {
        fun create(clientType: Int, clientId: Long = 0): Client? {
            return when (clientType) {
                // The id is set after construction because the subclass constructors take no id.
                ClientTypes.USER -> User().apply { id = clientId }
                ClientTypes.DEVICE -> Device().apply { id = clientId }
                else -> null
            }
        }
    }
}
