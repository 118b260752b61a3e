/*
 * Supplies the body hooks of BaseDfmpCodec for replies to contact requests. The body is the
 * answered request's id as a long written with ORDER_BYTES, followed by a boolean accept flag.
 */
package net.torbevan.messaging.dfmp.codecs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import net.torbevan.messaging.dfmp.codecs.base.BaseDfmpCodec
import net.torbevan.messaging.dfmp.data.ContactRequestResponseMsg
import net.torbevan.utils.readBoolean
import net.torbevan.utils.readLong
import net.torbevan.utils.writeBoolean
import net.torbevan.utils.writeLong

class ContactRequestResponseCodec : BaseDfmpCodec<ContactRequestResponseMsg>() {
	protected override fun encodeBody(msg: ContactRequestResponseMsg, stream: ByteArrayOutputStream) {
		// A null id or flag is sent as 0L or false, so a message with neither set decodes as
		// accept=false for request id 0.
		stream.writeLong(msg.contactRequestId ?: 0L, ORDER_BYTES)
		stream.writeBoolean(msg.accept ?: false)
	}

	protected override fun decodeBody(msg: ContactRequestResponseMsg, stream: ByteArrayInputStream) {
		msg.contactRequestId = stream.readLong(ORDER_BYTES)
		msg.accept = stream.readBoolean()
	}

	protected override fun createMsgObject(): ContactRequestResponseMsg {
		return ContactRequestResponseMsg()
	}
}
