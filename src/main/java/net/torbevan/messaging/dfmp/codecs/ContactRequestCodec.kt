/*
 * Supplies the body hooks of BaseDfmpCodec for contact-request messages. The body is the request
 * id as a long written with ORDER_BYTES, followed by the sender's username, display name and
 * picture as size-prefixed strings.
 */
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
		// Null fields are written as 0L or an empty string, so after decoding the receiver cannot
		// tell a missing value from those defaults.
		stream.writeLong(msg.id ?: 0L, ORDER_BYTES)
		stream.writeStringWithSize(msg.senderUsername ?: "")
		stream.writeStringWithSize(msg.senderDisplayName ?: "")
		stream.writeStringWithSize(msg.senderPic ?: "")
	}

	/**
	 * Reads must follow encodeBody's write order exactly, because reordering either side misaligns
	 * every later field.
	 */
	protected override fun decodeBody(msg: ContactRequestMsg, stream: ByteArrayInputStream) {
		msg.id = stream.readLong(ORDER_BYTES)
		msg.senderUsername = stream.readStringWithSize()
		msg.senderDisplayName = stream.readStringWithSize()
		msg.senderPic = stream.readStringWithSize()
	}

	protected override fun createMsgObject(): ContactRequestMsg {
		return ContactRequestMsg()
	}
}
