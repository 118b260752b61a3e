package net.torbevan.messaging

/**
 * A messaging protocol is defined by the translation mechanisms
 * between the message class for a given language and the array of
 * bytes that are send over the network.
 */
interface IMessagingProtocol<BaseMsgType> {
    /**
     * Converts a raw array of bytes representing a message
     * into an actual message that can be manipulated locally.
     * @param msgRaw the raw data
     * @return the local message or null if malformed
     */
    fun decode (msgRaw: ByteArray): BaseMsgType?

    /**
     * Converts a local message into an array of bytes
     * that can be send through the network.
     * @param msg The message to encode
     * @return null if some error happened
     */
    fun encode(msg: BaseMsgType): ByteArray?
}
