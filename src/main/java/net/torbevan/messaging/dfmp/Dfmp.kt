/*
 * Routes DFMP messages to a codec picked by the message's integer type, for both encoding and
 * decoding. Decoding first reads the type from the raw bytes with BaseDfmpCodec.decodeType. Any
 * type not listed in getCodec yields null in both directions.
 */
package net.torbevan.messaging.dfmp

import net.torbevan.entities.base.Client
import net.torbevan.messaging.IMessagingProtocol
import net.torbevan.messaging.dfmp.codecs.ContactRequestCodec
import net.torbevan.messaging.dfmp.codecs.ContactRequestResponseCodec
import net.torbevan.messaging.dfmp.codecs.LocTelemetryCodec
import net.torbevan.messaging.dfmp.codecs.SimpleCodec
import net.torbevan.messaging.dfmp.codecs.base.BaseDfmpCodec
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

class Dfmp(var sender: Client) : IMessagingProtocol<DfmpMsg> {

	override fun encode(msg: DfmpMsg): ByteArray? {
		// This changes the caller's message object, which keeps this sender after encode returns.
		if (msg.sender == null) msg.sender = sender
		val codec: BaseDfmpCodec<DfmpMsg>? = getCodec(msg.type)
		return codec?.encode(msg)
	}

	override fun decode(msgRaw: ByteArray): DfmpMsg? {
		val codec: BaseDfmpCodec<DfmpMsg>? = getCodec(BaseDfmpCodec.decodeType(msgRaw))
		return codec?.decode(msgRaw)
	}

	// Codecs for concrete message types are handed out as codecs of the base message type
	@Suppress("UNCHECKED_CAST")
	private fun getCodec(type: Int): BaseDfmpCodec<DfmpMsg>? {
		// Each call creates a fresh codec. The two body-less types share SimpleCodec, which is
		// bound to the given type and so needs no cast.
		when (type) {
			Types.LOC_TELEMETRY -> return LocTelemetryCodec() as BaseDfmpCodec<DfmpMsg>
			Types.TRACKING_REQUEST -> return SimpleCodec(type)
			Types.CONTACT_REQUEST -> return ContactRequestCodec() as BaseDfmpCodec<DfmpMsg>
			Types.CONTACT_REQUEST_RESPONSE -> return ContactRequestResponseCodec() as BaseDfmpCodec<DfmpMsg>
			Types.CONTACT_REVOCATION -> return SimpleCodec(type)
			else -> return null
		}
	}

	companion object {
		const val VERSION: Double = 0.1
	}
}
