/*
 * Adds a display name and picture to Client, where a pic starting with the color: prefix means a
 * colour and anything else means a URL.
 */
package net.torbevan.entities.base

open class DisplayableClient(
    clientType: Int,
    var displayName: String? = null,
    var pic: String? = null,
): Client(clientType) {

    companion object {
        const val PREFIX_PIC_COLOR = "color:"

        fun isColorPic(pic: String?): Boolean {
            // A null pic counts as not a colour, so isUrlPic(null) and hasUrlPic() with no pic
            // both return true.
            return pic?.startsWith(PREFIX_PIC_COLOR) ?: false
        }

        fun isUrlPic(pic: String?): Boolean {
            return !isColorPic(pic)
        }
    }

    fun hasColorPic(): Boolean {
        return isColorPic(pic)
    }

    fun hasUrlPic(): Boolean {
        return !hasColorPic()
    }

    /**
     * Compares only displayName and pic, ignoring the type and id that equals uses.
     */
    open fun contentEquals(other: Any?): Boolean {
        return other is DisplayableClient &&
                displayName == other.displayName &&
                pic == other.pic
    }
}
