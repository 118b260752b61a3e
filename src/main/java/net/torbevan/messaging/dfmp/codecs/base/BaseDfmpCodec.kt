/*
 * Converts DfmpMsg subclasses to and from byte arrays. Each message is a fixed 128-byte
 * little-endian header shared by all messages, followed by a body that each subclass writes and
 * reads. encode checks the sender, then writes the header and the body into one stream. decode
 * gets an empty message from createMsgObject, fills in the header fields, and lets the subclass
 * read the body from where the header ends.
 */
package net.torbevan.messaging.dfmp.codecs.base

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteOrder

import net.torbevan.entities.base.Client
import net.torbevan.messaging.dfmp.data.base.DfmpMsg
import net.torbevan.utils.readInt
import net.torbevan.utils.readLong
import net.torbevan.utils.toInt
import net.torbevan.utils.writeInt
import net.torbevan.utils.writeLong

abstract class BaseDfmpCodec<MsgType : DfmpMsg> {
    companion object {
        /**
         * Every encoded message starts with this many bytes: the header fields fill 30
         * (2+8+2+8+2+8) and the other 98 are zero padding.
         */
        private const val SIZE_HEADER = 128

        const val SIZE_TYPE = 2
        const val SIZE_TIME = 8
        const val SIZE_CLIENT_TYPE = 2
        const val SIZE_CLIENT_ID = 8
        val ORDER_BYTES = ByteOrder.LITTLE_ENDIAN

        // Reads the message type from the start of the raw data
        fun decodeType(rawData: ByteArray) = rawData.toInt(ORDER_BYTES, SIZE_TYPE)
    }

    /**
     * decode takes the message type from this object, not from the bytes, which it skips.
     */
    protected abstract fun createMsgObject(): MsgType

    fun encode(data: MsgType): ByteArray {
        val stream = ByteArrayOutputStream()

        // A null sender is rejected even though encodeHeader could write it as type 0, id 0.
        if (data.sender == null)
            throw IllegalArgumentException("The message must have a sender assigned")

        // The header must come first because its padding is computed from stream.size(), which
        // equals the header length only on an empty stream.
        encodeHeader(data, stream)
        encodeBody(data, stream)

        return stream.toByteArray()
    }

    fun decode(rawData: ByteArray): MsgType {
        val msg = createMsgObject()
        val stream = ByteArrayInputStream(rawData)

        // The header uses exactly SIZE_HEADER bytes, leaving the stream at the body's start.
        decodeHeader(msg, stream)
        decodeBody(msg, stream)

        return msg
    }

    protected abstract fun encodeBody(msg: MsgType, stream: ByteArrayOutputStream)
    protected abstract fun decodeBody(msg: MsgType, stream: ByteArrayInputStream)

    private fun encodeHeader(data: MsgType, stream: ByteArrayOutputStream) {
        stream.writeInt(data.type, ORDER_BYTES, SIZE_TYPE)

        // A null time is written as TIME_UNDEFINED, so decoding gives 0 rather than null.
        stream.writeLong(data.time ?: DfmpMsg.TIME_UNDEFINED, ORDER_BYTES, SIZE_TIME)

        // A null client is written as type 0, id 0, which decodeHeader treats as absent.
        stream.writeInt(data.sender?.clientType ?: 0, ORDER_BYTES, SIZE_CLIENT_TYPE)
        stream.writeLong(data.sender?.id ?: 0, ORDER_BYTES, SIZE_CLIENT_ID)

        stream.writeInt(data.receiver?.clientType ?: 0, ORDER_BYTES, SIZE_CLIENT_TYPE)
        stream.writeLong(data.receiver?.id ?: 0, ORDER_BYTES, SIZE_CLIENT_ID)

        stream.write(ByteArray(SIZE_HEADER - stream.size()) { 0x00 }) // Pad the rest of the block with 0x00
    }

    private fun decodeHeader(data: MsgType, stream: ByteArrayInputStream) {
        stream.skip(SIZE_TYPE.toLong()) // Skip the type

        data.time = stream.readLong(ORDER_BYTES, SIZE_TIME)

        val senderType = stream.readInt(ORDER_BYTES, SIZE_CLIENT_TYPE)
        val senderId = stream.readLong(ORDER_BYTES, SIZE_CLIENT_ID)
        // Only a positive id creates a Client, so 0 leaves the field unset.
        if (senderId > 0)
            data.sender = Client(senderType, senderId)

        val receiverType = stream.readInt(ORDER_BYTES, SIZE_CLIENT_TYPE)
        val receiverId = stream.readLong(ORDER_BYTES, SIZE_CLIENT_ID)
        if (receiverId > 0)
            data.receiver = Client(receiverType, receiverId)

        // Skips the 98 padding bytes (128 minus 30) so the body starts at offset 128.
        stream.skip((SIZE_HEADER - SIZE_TYPE - SIZE_TIME - SIZE_CLIENT_TYPE * 2 - SIZE_CLIENT_ID * 2).toLong())
    }
}
