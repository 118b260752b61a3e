package net.torbevan.messaging.dfmp.codecs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import net.torbevan.messaging.dfmp.codecs.base.BaseDfmpCodec
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.utils.readLong
import net.torbevan.utils.readStringWithSize
import net.torbevan.utils.writeLong
import net.torbevan.utils.writeStringWithSize

class ContactRequestCodec : BaseDfmpCodec<ContactRequestMsg>() {
	protected override fun encodeBody(msg: ContactRequestMsg, stream: ByteArrayOutputStream) {
		// A null id is written as 0 and null strings as empty, so decoding never gives back null.
		writeLong(stream, msg.id ?: 0L, ORDER_BYTES)
		writeStringWithSize(stream, msg.senderUsername ?: "")
		writeStringWithSize(stream, msg.senderDisplayName ?: "")
		writeStringWithSize(stream, msg.senderPic ?: "")
	}

	/**
	 * Must read in the exact order encodeBody writes: id, username, display name, picture.
	 */
	protected override fun decodeBody(msg: ContactRequestMsg, stream: ByteArrayInputStream) {
		msg.id = readLong(stream, ORDER_BYTES)
		msg.senderUsername = readStringWithSize(stream)
		msg.senderDisplayName = readStringWithSize(stream)
		msg.senderPic = readStringWithSize(stream)
	}

	protected override fun createMsgObject(): ContactRequestMsg {
		return ContactRequestMsg()
	}
}
