/*
 * Writes and reads nothing beyond what BaseDfmpCodec handles. On decode it builds a plain DfmpMsg
 * tagged with the constructor's type, so one class serves several type codes.
 */
package net.torbevan.messaging.dfmp.codecs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import net.torbevan.messaging.dfmp.codecs.base.BaseDfmpCodec
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

// Codec for message types that carry no body
class SimpleCodec(val type: Int) : BaseDfmpCodec<DfmpMsg>() {
	protected override fun encodeBody(msg: DfmpMsg, stream: ByteArrayOutputStream) {
	}

	protected override fun decodeBody(msg: DfmpMsg, stream: ByteArrayInputStream) {
	}

	protected override fun createMsgObject(): DfmpMsg {
		return DfmpMsg(type)
	}
}
