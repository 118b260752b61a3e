/*
 * Integer codes for client kinds, with a lookup of readable names.
 */
package net.torbevan.data.constants

class ClientTypes {
    companion object {

        const val USER: Int = 0

        const val DEVICE: Int = 1

        private val READABLES = mapOf(
            USER to "user",
            DEVICE to "device",
        )

        fun getReadable(type: Int): String {
            // For example, 1 gives "device" and 5 gives an empty string.
            return READABLES[type] ?: ""
        }
    }
}
