/*
 * Checks the rules live messaging relies on: the Dfmp round trip with its null and error cases,
 * AppMessenger's topics and scope checks, and the Repeater, Queue and ValueUpdateIndicator bricks.
 * The timed bricks run on the main looper and are advanced with Robolectric's idleFor. Each check
 * therefore sees exactly the runs that the virtual time allows.
 */
package net.torbevan.apps.locatenow

import android.os.Looper
import net.torbevan.apps.locatenow.messaging.AppMessenger
import net.torbevan.bricks.Queue
import net.torbevan.bricks.Repeater
import net.torbevan.bricks.ValueUpdateIndicator
import net.torbevan.bricks.ValueUpdateIndicatorHost
import net.torbevan.entities.base.Client
import net.torbevan.messaging.dfmp.Dfmp
import net.torbevan.messaging.dfmp.codecs.LocTelemetryCodec
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.messaging.dfmp.data.ContactRequestResponseMsg
import net.torbevan.messaging.dfmp.data.LocTelemetryMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules live messaging rests on: its protocol, topics and scopes, and the bricks it runs on. */
class LiveRulesTest : AppTest() {

    /**
     * Users are type 0 and devices type 1, as the topics below show.
     */
    private val alice = Client(0, 1)
    private val bob = Client(0, 2)
    private val car = Client(1, 101)

    @Test
    fun dfmpEncodesAndDecodesEveryType() {
        val dfmp = Dfmp(alice)
        // Altitude, bearing and speed are left unset.
        val raw = dfmp.encode(LocTelemetryMsg(1234L, 48.85, 2.35, accuracy = 5f, batteryLevel = 77, batteryCharging = true)
                .apply { receiver = car })!!
        // A 128-byte header starting with the type (little-endian), then 3 doubles, 3 floats, an int, a flag.
        assertEquals(listOf(128 + 3 * 8 + 3 * 4 + 4 + 1, 0x00, 0x50), listOf(raw.size, raw[0].toInt(), raw[1].toInt()))
        val tel = dfmp.decode(raw) as LocTelemetryMsg
        assertEquals(listOf(1234L, alice, car, 48.85, 2.35, 5f, 77, true),
                listOf(tel.time, tel.sender, tel.receiver, tel.latitude, tel.longitude, tel.accuracy, tel.batteryLevel, tel.batteryCharging))
        // Unset floats come back as NaN, not null.
        assertTrue(tel.altitude!!.isNaN() && tel.bearing!!.isNaN() && tel.speed!!.isNaN())

        // A sender already set is kept; no time decodes as 0, no receiver as null.
        dfmp.decode(dfmp.encode(DfmpMsg(20496).apply { sender = bob })!!)!!
                .also { assertEquals(listOf(20496, 0L, bob, null), listOf(it.type, it.time, it.sender, it.receiver)) }
        val req = dfmp.decode(dfmp.encode(ContactRequestMsg(id = 9, senderUsername = "zoë", senderDisplayName = "Zoë Z"))!!) as ContactRequestMsg
        assertEquals(listOf(9L, "zoë", "Zoë Z", ""), listOf(req.id, req.senderUsername, req.senderDisplayName, req.senderPic))
        // A null accept decodes the same as false.
        val accepts = listOf(true, false, null).map {
            (dfmp.decode(dfmp.encode(ContactRequestResponseMsg(contactRequestId = 9, accept = it))!!) as ContactRequestResponseMsg).accept
        }
        assertEquals(listOf(true, false, false), accepts)
        // A type with no body still round-trips its header.
        assertEquals(4098, dfmp.decode(dfmp.encode(DfmpMsg(4098))!!)!!.type)

        // Unknown types, a sender with id 0, and a codec given no sender.
        assertNull(dfmp.encode(DfmpMsg(7)))
        assertNull(dfmp.decode(ByteArray(128)))
        // With own id 0, no sender is filled in.
        assertNull(Dfmp(Client(0, 0)).let { it.decode(it.encode(DfmpMsg(4098))!!)!!.sender })
        // The codec used alone has no sender to fill in, so it rejects the message.
        assertThrows(IllegalArgumentException::class.java) { LocTelemetryCodec().encode(LocTelemetryMsg()) }
    }

    @Test
    fun appMessengerTopicsAndScopes() {
        val messenger = AppMessenger("tcp://127.0.0.1:1", Dfmp(alice), Looper.getMainLooper(), 30000)
        // Before login there is no user to subscribe for.
        assertEquals(emptyList<String>(), messenger.getTopicsToSubscribeOnConnect())
        messenger.setLoginCredentials(alice, "token")
        // After login, alice's two inboxes come back, public first, then contacts.
        assertEquals(listOf("locnow/user/1/in/public", "locnow/user/1/in/contacts"), messenger.getTopicsToSubscribeOnConnect())
        // Out topics are named by the sending client, here device 101. In topics are named by the
        // receiver.
        assertEquals(listOf("locnow/device/101/out/telemetry", "locnow/user/2/in/public"),
                listOf(messenger.generateTopicOut(car, "telemetry"), messenger.generateTopicIn(bob, "public")))
        // Each type is accepted only within its scopes.
        assertEquals(listOf(true, false, true, true, false, false), listOf(
                LocTelemetryMsg() to "locnow/user/2/out/telemetry", LocTelemetryMsg() to "locnow/user/1/in/public",
                DfmpMsg(20496) to "locnow/user/1/in/public", ContactRequestMsg() to "locnow/user/1/in/public",
                DfmpMsg(4098) to "locnow/user/1/in/contacts", DfmpMsg(7) to "locnow/user/1/in/public",
        ).map { messenger.verifyInMsgTopic(it.first, it.second) })
        // The scope is inferred from the type; a type with none must name one.
        assertNotNull(messenger.sendAny(DfmpMsg(20496).apply { receiver = bob }))
        // Type 7 has no scope of its own and none is named, so sendAny throws.
        assertThrows(IllegalArgumentException::class.java) { messenger.sendAny(DfmpMsg(7)) }
    }

    @Test
    fun repeaterQueueAndIndicators() {
        val looper = shadowOf(Looper.getMainLooper())
        fun idle(ms: Long) = looper.idleFor(Duration.ofMillis(ms))
        var runs = 0
        // Period 1000 ms, not started at once, but running at once on start: over 2500 ms it runs
        // at 0, 1000 and 2000, giving 3.
        val repeater = Repeater(Looper.getMainLooper(), 1000, startNow = false, instantExecution = true) { runs++ }
        repeater.start()
        idle(2500)
        assertEquals(3, runs)
        // After stop, 3 s pass with no run.
        repeater.stop()
        idle(3000)
        assertEquals(3, runs)
        // 13 is 3 + 10: the purged repeater stays idle although it is started again, and the
        // period-0 repeater runs its block once without a start call.
        repeater.purge()
        repeater.start()
        Repeater(Looper.getMainLooper(), 0) { runs += 10 }
        idle(3000)
        assertEquals(13, runs)

        // The first item goes straight to the callback; the others wait, within the size and policy.
        val got = mutableListOf<Int>()
        // With size 2, item 1 goes straight to the callback, and 2, 3 and 4 compete for the two
        // places under the policy.
        fun queue(policy: Int) = Queue<Int>({ got += it }, maxSize = 2, overflowPolicy = policy).apply { (1..4).forEach { add(it) } }
        // Dropping the first leaves 3 and 4. The unique add of 4 is not queued again.
        val dropFirst = queue(Queue.OVERFLOW_DROP_FIRST).apply { add(4, unique = true) }
        // Dropping the last keeps 2 and lets 4 replace 3.
        val dropLast = queue(Queue.OVERFLOW_DROP_LAST)
        // Rejecting new items keeps 2 and 3.
        val rejectNew = queue(Queue.OVERFLOW_REJECT_NEW)
        // Each queue yields its two items, then null once it is empty.
        assertEquals(listOf(3, 4, null, 2, 4, null, 2, 3, null),
                listOf(dropFirst, dropLast, rejectNew).flatMap { q -> List(3) { q.advance() } })
        // After the looper idles, got holds each queue's 1 first, then the advanced items in
        // order.
        idle(0)
        assertEquals(listOf(1, 1, 1, 3, 4, 2, 4, 2, 3), got)

        val host = ValueUpdateIndicatorHost<String>()
        val a = ValueUpdateIndicator<String>()
        val b = ValueUpdateIndicator<String>()
        // Nothing can be consumed before any update.
        assertNull(a.consume())
        listOf(a, a, b).forEach { host.add(it) }
        host.update("x")
        // consume clears updated but keeps the value, so a second consume still gives "x".
        assertEquals(listOf(true, "x", false, "x"), listOf(a.updated, a.consume(), a.updated, a.consume()))
        // After one remove, a misses "y" although it was added twice. b still gets "y" after
        // ignore().
        host.remove(a)
        b.ignore()
        host.update("y")
        assertEquals(listOf(false, true, "y"), listOf(a.updated, b.updated, b.consume()))
    }
}
