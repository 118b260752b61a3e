/*
 * Encodes contact requests, their responses and a revocation with Dfmp and decodes them back, on
 * the plain JVM. It checks the request's byte count and that the fields, senders and unset values
 * survive the round trip.
 */
package net.torbevan.apps.locatenow

import net.torbevan.entities.base.Client
import net.torbevan.messaging.dfmp.Dfmp
import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.messaging.dfmp.data.ContactRequestResponseMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The DFMP codecs of contact requests, their responses and revocations (plain JVM). */
class DfmpContactCodecsTest {

    @Test
    fun contactRequestCodecsRoundTripOverTheirWireLayout() {
        // Own client 10 becomes the sender of any message encoded without one.
        val dfmp = Dfmp(Client(0, 10))
        // 158 bytes: 128, then 8 for the id, 4 + 4 for "dave", 4 + 6 for the display name (whose ä
        // and é take two UTF-8 bytes each), and 4 for the null pic, which decodes as "".
        val bytes = dfmp.encode(ContactRequestMsg(1234, 77, "dave", "D\u00e4v\u00e9", null).apply { receiver = Client(0, 11) })!!
        // A 128-byte header (type 4096 little-endian first), then the id and UTF-8 strings each after its byte count.
        assertEquals(listOf(0, 16, 128 + 8 + 4 + 4 + 4 + 6 + 4), listOf(bytes[0].toInt(), bytes[1].toInt(), bytes.size))
        val request = dfmp.decode(bytes) as ContactRequestMsg
        assertEquals(listOf(1234L, 10L, 11L, 77L, "dave", "D\u00e4v\u00e9", ""), listOf(request.time, request.sender?.id,
                request.receiver?.id, request.id, request.senderUsername, request.senderDisplayName, request.senderPic))
        // A sender already set, 11, is kept rather than replaced by 10.
        val accept = dfmp.decode(dfmp.encode(ContactRequestResponseMsg(5, 77, true).apply { sender = Client(0, 11) })!!)
                as ContactRequestResponseMsg
        // An accept left out decodes as false.
        val unanswered = dfmp.decode(dfmp.encode(ContactRequestResponseMsg(5, 78))!!) as ContactRequestResponseMsg
        val revocation = dfmp.decode(dfmp.encode(DfmpMsg(Types.CONTACT_REVOCATION, 5))!!)!!
        assertEquals(listOf(77L, true, 11L, 78L, false, 10L, Types.CONTACT_REVOCATION),
                listOf(accept.contactRequestId, accept.accept, accept.sender?.id, unanswered.contactRequestId,
                        unanswered.accept, revocation.sender?.id, revocation.type))
        // A header whose type field holds 1, a type with no codec, decodes to null.
        assertNull(dfmp.decode(ByteArray(128).also { it[0] = 1 }))
    }
}
