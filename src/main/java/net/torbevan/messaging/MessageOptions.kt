package net.torbevan.messaging

/**
 * A set of options for sending a message
 */
data class MessageOptions(
    // Whether the message should be retained.
    var retained: Boolean = false)
