package net.torbevan.entities

open class ContactRequest {
    var id: Long? = null
    var sender: User? = null
    var receiver: User? = null

    /**
     * Equality uses only id, so two requests that both have a null id compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || (other is ContactRequest && id == other.id)
    }

    // ids outside the Int range are halved before truncation
    override fun hashCode(): Int {
        return id?.let { it.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: (it / 2).toInt() } ?: 0
    }
}
