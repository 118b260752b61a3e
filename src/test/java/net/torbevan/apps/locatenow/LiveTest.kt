/*
 * Runs the app against a local mosquitto broker and plays a second user, Bob, through Peer: an
 * MQTT client that encodes and decodes the app's Dfmp messages and records what arrives on its
 * topics. The companion starts the broker and rewrites the shared config with short periods before
 * any test runs, then restores both after the class. Each test drives the app through Robolectric
 * (location fixes, lifecycle steps, FCM and job callbacks). It then polls with waitUntil until
 * Bob's recorded messages, the LiveManager mode or the UI reach the expected state. tearDown
 * closes every Peer made by bobPeer and leaves any activity still open, so no app keeps publishing
 * into the next test.
 */
package net.torbevan.apps.locatenow

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.TrackingRequest
import net.torbevan.apps.locatenow.managers.LiveManager
import net.torbevan.apps.locatenow.managers.LiveManager.Companion.MODE_FOREGROUND
import net.torbevan.apps.locatenow.managers.LiveManager.Companion.MODE_OFFLINE
import net.torbevan.apps.locatenow.managers.LiveManager.Companion.MODE_SHOT
import net.torbevan.apps.locatenow.managers.LiveManager.Companion.MODE_TRACKED
import net.torbevan.apps.locatenow.services.FirebaseService
import net.torbevan.apps.locatenow.services.LiveService
import net.torbevan.apps.locatenow.services.RareTelemetryJobService
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.base.Client
import net.torbevan.messaging.dfmp.Dfmp
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.messaging.dfmp.data.ContactRequestResponseMsg
import net.torbevan.messaging.dfmp.data.LocTelemetryMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** Live messaging (jobs 20-24) over a mosquitto of this class's own, named by the config's url_messaging. */
class LiveTest : AppTest() {

    /**
     * Bob as a Client with id 2, matching user 2 in the topics below; the app under test is user
     * 1.
     */
    private val bob = Client(0, 2)
    private val aliceTelemetry = "locnow/user/1/out/telemetry"
    private val alicePublic = "locnow/user/1/in/public"
    private val bobPublic = "locnow/user/2/in/public"

    /** Bob's side: another MQTT client on the broker, speaking the app's own protocol. */
    private inner class Peer(vararg topics: String) {
        /**
         * Encodes as Bob, so messages published through this peer carry sender id 2; it also
         * decodes what the app sends.
         */
        val dfmp = Dfmp(bob)
        /**
         * Written on Paho's callback thread while the test thread filters it, hence a
         * copy-on-write list.
         */
        val got = CopyOnWriteArrayList<Pair<String, DfmpMsg>>()
        /**
         * Connects at construction to the class's broker with a fresh client id and in-memory
         * persistence, then subscribes at QoS 1. Payloads that Dfmp decodes to null are dropped.
         */
        val mqtt = MqttClient("tcp://127.0.0.1:$brokerPort", MqttClient.generateClientId(), MemoryPersistence()).apply {
            connect()
            topics.forEach { subscribe(it, 1) { topic, m -> dfmp.decode(m.payload)?.let { got += topic to it } } }
        }
        fun publish(topic: String, msg: DfmpMsg) = mqtt.publish(topic, dfmp.encode(msg), 1, false)
        /**
         * Filters by both topic and message type, keeping arrival order.
         */
        fun received(topic: String, type: Int) = got.filter { it.first == topic && it.second.type == type }.map { it.second }
        /**
         * Casts every type-20480 message on Alice's telemetry topic; a message of that type that
         * is not a LocTelemetryMsg throws here.
         */
        fun telemetry() = received(aliceTelemetry, 20480).map { it as LocTelemetryMsg }
    }
    private val peers = mutableListOf<Peer>()
    /**
     * Registers the peer so tearDown can disconnect it even when the test fails.
     */
    private fun bobPeer(vararg topics: String) = Peer(*topics).also { peers += it }

    /**
     * Feeds a GPS fix through the shadowed platform LocationManager. The fix is stamped with the
     * current wall-clock time so it does not look stale.
     */
    private fun setLocation(lat: Double, lng: Double) =
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(
                Location(android.location.LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
                })

    /**
     * Null while no service is bound, or when reaching its manager throws.
     */
    private fun live(): LiveManager? = runCatching { liveService()?.liveManager }.getOrNull()
    /**
     * Title of notification id 20480 as Robolectric recorded it, or null when none is posted.
     */
    private fun notificationTitle() = app.getSystemService(NotificationManager::class.java)
            .let { shadowOf(it).getNotification(20480) }?.let { shadowOf(it).contentTitle?.toString() }

    /**
     * Returns the started activity only after the live manager reports connected and location
     * tracking is on.
     */
    private fun startConnected() = startLoggedIn().also { waitUntil { live()?.isConnected() == true && app.locationManager.tracking } }

    /** Leaves the app as its user does, once what is due ran; Robolectric also ends the service the map bound. */
    private fun leaveApp() {
        // Lets pending started-service intents and main-looper work finish first, so the lifecycle
        // teardown below does not race them.
        waitUntil { shadowOf(app).peekNextStartedService() == null }
        shadowOf(Looper.getMainLooper()).idle()
        controller!!.pause().stop().destroy()
        // Idles again to run the work that destroy posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ends what a test left running, so no app of it goes on talking on the broker. */
    @After fun tearDown() {
        // Peers are closed first, so their disconnect does not depend on the activity teardown
        // succeeding.
        peers.forEach { it.mqtt.disconnect(); it.mqtt.close() }
        if (controller?.get()?.isDestroyed == false) leaveApp()
    }

    /**
     * Counts pushes to bob before starting, so only the ones this run sends are checked. Two
     * telemetry values prove that a new fix is republished. At least two type-20496 messages on
     * Bob's public topic, at period_tracking_requests 2000 ms, show they repeat over MQTT. Exactly
     * one FCM push, Base64 of a Dfmp message from sender 1, goes out.
     */
    @Test
    fun mapOpenRunsForegroundMode() {
        val pushes = server.pushes("bob").size
        val peer = bobPeer(aliceTelemetry, bobPublic)
        setLocation(51.5, -0.12)
        startLoggedIn()
        waitUntil { peer.telemetry().any { it.latitude == 51.5 } }
        setLocation(51.6, -0.13)
        waitUntil { peer.telemetry().any { it.latitude == 51.6 } && peer.received(bobPublic, 20496).size >= 2 }
        assertEquals(MODE_FOREGROUND, live()!!.mode)
        assertEquals(listOf(-0.13, 1L), peer.telemetry().last().let { listOf(it.longitude, it.sender?.id) })
        // One tracking-request push to the contacts, then requests over MQTT only.
        val push = server.pushes("bob").drop(pushes).single()
        assertEquals(20496 to 1L, Dfmp(bob).decode(Base64.decode(push.msg, Base64.DEFAULT))!!.let { it.type to it.sender?.id })
        assertEquals("Connected", notificationTitle())
    }

    /**
     * Subscribes before start, so the first type-20496 message shows the app's connection is up
     * before Bob publishes. Bob's telemetry must then reach three places: the map marker, the
     * panel opened by clicking his list row (seven-decimal coordinates and battery percent), and
     * the persisted "contacts" entry. Later messages on Alice's public topic set the last tracking
     * request, open the contact-request panel and fire the contacts listener twice.
     */
    @Test
    fun contactMessagesReachRepoMapAndPanel() {
        val peer = bobPeer(bobPublic)
        val activity = startLoggedIn()
        // The tracking requests follow the subscriptions on the app's connection.
        waitUntil { peer.received(bobPublic, 20496).isNotEmpty() }
        var contactsUpdates = 0
        app.repo.contactsDispatcher.addListener(object : AppRepo.ContactsListener {
            override fun onContactsUpdate(contacts: Contacts) { contactsUpdates++ }
            override fun onLiveContactRequest(contactRequest: ContactRequest) {}
        })

        peer.publish("locnow/user/2/out/telemetry", LocTelemetryMsg(System.currentTimeMillis(), 48.85, 2.35, batteryLevel = 77))
        var map: GoogleMap? = null
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        waitUntil { map?.markers.orEmpty().any { it.position.latitude == 48.85 && it.position.longitude == 2.35 } }
        activity.findViewById<RecyclerView>(R.id.contactList).children
                .first { it.findViewById<TextView>(R.id.name)?.text == "Bob Baker" }.performClick()
        val panel = activity.findViewById<View>(R.id.telemetryPanel)
        waitUntil { panel.visibility == View.VISIBLE }
        assertEquals(listOf(String.format("%1.7f %2.7f", 48.85, 2.35), "77%"),
                listOf(R.id.locLocation, R.id.battLevel).map { panel.findViewById<TextView>(it).text.toString() })
        var saved: Contacts? = null
        app.persister.load("contacts") { c: Contacts? -> saved = c }
        waitUntil { saved != null }
        assertEquals(48.85, saved!!.trackableUsers.single { it.id == 2L }.telemetry?.latitude)

        peer.publish(alicePublic, DfmpMsg(20496, 5L))
        waitUntil { app.repo.lastTrackingRequest?.sender == bob }
        peer.publish(alicePublic, ContactRequestMsg(id = 77, senderUsername = "bob", senderDisplayName = "Bob Baker"))
        waitUntil { activity.findViewById<View>(R.id.contactRequestPanel).visibility == View.VISIBLE }
        assertEquals("Bob Baker", activity.findViewById<View>(R.id.contactRequestPanel).findViewById<TextView>(R.id.displayName).text)
        // An accepted request and a revocation each refresh the contacts.
        peer.publish(alicePublic, ContactRequestResponseMsg(contactRequestId = 77, accept = true))
        waitUntil { contactsUpdates >= 1 }
        peer.publish(alicePublic, DfmpMsg(4098))
        waitUntil { contactsUpdates >= 2 }
    }

    /**
     * Leaves the map first so the manager is offline with its mode listener removed. It then
     * delivers a type-20496 message through FirebaseService as FCM data, which must start tracked
     * mode and publish the next fix. Bob resends every second for 6 s; with
     * timeout_tracking_requests at 3000 ms the mode holds throughout. The service stops itself no
     * sooner than 3000 ms after the last send, ending in offline mode with no notification.
     */
    @Test
    fun trackingRequestPushRunsTrackedModeUntilContactsStop() {
        val peer = bobPeer(aliceTelemetry)
        startConnected()
        val bound = liveService()!!
        leaveApp()
        // With no contact tracking, leaving the map goes offline; the ended manager no longer listens.
        assertEquals(listOf(MODE_OFFLINE, 0), listOf(bound.liveManager.mode, app.repo.modeDispatcher.getListenersCount()))
        // FCM delivers bob's tracking request.
        val payload = Base64.encodeToString(peer.dfmp.encode(DfmpMsg(20496, 5L)), Base64.DEFAULT)
        Robolectric.buildService(FirebaseService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("fcm").addData("payload", payload).build())
        waitUntil { live()?.mode == MODE_TRACKED }
        setLocation(40.4, -3.7)
        waitUntil { peer.telemetry().any { it.latitude == 40.4 } }
        // Stays while bob sends tracking requests, leaves once they stop for the timeout.
        val end = System.currentTimeMillis() + 6000
        var sent = 0L
        waitUntil {
            // Publishes at most once per 1000 ms; sent keeps the last send time for the timeout
            // check after the loop.
            if (System.currentTimeMillis() > sent + 1000) { sent = System.currentTimeMillis(); peer.publish(alicePublic, DfmpMsg(20496, 5L)) }
            System.currentTimeMillis() > end
        }
        assertEquals(MODE_TRACKED, live()!!.mode)
        waitUntil { shadowOf(liveService()).isStoppedBySelf }
        assertTrue(System.currentTimeMillis() - sent >= 3000)
        assertEquals(MODE_OFFLINE, live()!!.mode)
        assertNull(notificationTitle())
    }

    /**
     * Job id 10 must be scheduled for RareTelemetryJobService once connected. Run by hand after
     * leaving the app, onStartJob must return true, and the job finishes only after the service
     * stopped itself. The modes seen while polling go into a LinkedHashSet, so comparing its list
     * checks that shot came before offline and nothing else appeared. Exactly one new fix, 35.7,
     * must reach Bob. After logout the job finishes at once and starts no service.
     */
    @Test
    fun rareTelemetryJobSendsOneFixThenGoesOffline() {
        val peer = bobPeer(aliceTelemetry)
        setLocation(35.7, 139.7)
        startConnected()
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single { it.id == 10 }
        assertEquals(RareTelemetryJobService::class.java.name, job.service.className)
        leaveApp()
        // The scheduler runs the job's service.
        fun runJob() = Robolectric.buildService(RareTelemetryJobService::class.java).create().get()
                .also { assertTrue(it.onStartJob(null)) }
        val sent = peer.telemetry().size
        val modes = mutableSetOf<Int>()
        val jobService = runJob()
        waitUntil {
            live()?.let { modes += it.mode }
            liveService()?.let { shadowOf(it).isStoppedBySelf } == true && shadowOf(jobService).isJobFinished
        }
        assertEquals(listOf(MODE_SHOT, MODE_OFFLINE), modes.toList())
        assertEquals(listOf(35.7), peer.telemetry().drop(sent).map { it.latitude })

        // Logged out, the job ends without starting the service.
        app.apiManager.userLogout(onSuccess = {})
        waitUntil { !app.repo.isLoggedIn() }
        assertTrue(shadowOf(runJob()).isJobFinished)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    /**
     * Logo alpha 1 and a hidden problem panel mark a live connection. After the broker stops, the
     * panel shows, with alpha 0.4 and an "Offline" notification title. Restarting the broker 6 s
     * after the drop means the retry near 5 s fails and the panel can only clear on the one near
     * 10 s, hence the 9000 ms lower bound. The finally restarts the broker so later tests keep it
     * even when an assertion fails.
     */
    @Test
    fun connectionStateShownAndRetriedEvery5s() {
        val activity = startLoggedIn()
        val logo = activity.findViewById<View>(R.id.logoIcon)
        val panel = activity.findViewById<View>(R.id.connectionProblemPanel)
        waitUntil { logo.alpha == 1f }
        assertEquals(View.GONE, panel.visibility)
        stopBroker()
        try {
            waitUntil { panel.visibility == View.VISIBLE }
            val dropped = SystemClock.uptimeMillis()
            assertEquals(listOf(0.4f, "Offline"), listOf(logo.alpha, notificationTitle()))
            // The retry at 5 s finds no broker; the one at 10 s does.
            waitUntil { SystemClock.uptimeMillis() - dropped > 6000 }
            startBroker()
            waitUntil { panel.visibility == View.GONE }
            assertTrue(SystemClock.uptimeMillis() - dropped >= 9000)
        } finally {
            if (broker?.isAlive != true) startBroker()
        }
        assertEquals(listOf(1f, "Connected"), listOf(logo.alpha, notificationTitle()))
    }

    /**
     * canStart is asked with 25, 20, 11, 1 and 0: the first three pass, and with invisibility mode
     * on only 25 does. enterTracked and enterShot leave foreground unchanged. quitForeground picks
     * tracked after a tracking request was just received, and enterShot leaves tracked unchanged
     * too. With invisibility on, quitting foreground goes offline and disconnects.
     */
    @Test
    fun liveManagerModeRules() {
        startConnected()
        val live = live()!!
        val repo = app.repo
        assertEquals(listOf(true, true, true, false, false), listOf(25, 20, 11, 1, 0).map { LiveManager.canStart(repo, it) })
        // Neither tracked nor shot replaces foreground.
        live.enterTracked()
        live.enterShot()
        assertEquals(MODE_FOREGROUND, live.mode)
        // Leaving foreground: tracked while contacts track, else offline.
        repo.setLastTrackingRequest(TrackingRequest(), justReceived = true)
        live.quitForeground()
        assertEquals(MODE_TRACKED, live.mode)
        live.enterShot()
        assertEquals(MODE_TRACKED, live.mode)
        live.enterForeground()
        // Waits for the reconnect, so the isConnected check after quitForeground shows a
        // disconnect rather than a connection never made.
        waitUntil { live.isConnected() }
        repo.invisibilityMode = true
        assertEquals(listOf(true, false, false), listOf(25, 20, 11).map { LiveManager.canStart(repo, it) })
        live.quitForeground()
        assertEquals(MODE_OFFLINE, live.mode)
        assertFalse(live.isConnected())
    }

    companion object {
        /**
         * Port taken from the config URL's last ':' segment plus 10000. A URL ending in ":8080/"
         * trims to 8080 and gives 18080, a different port from the server's.
         */
        private val brokerPort = BuildConfig.CONFIG_URL.substringAfterLast(':').trim('/').toInt() + 10000
        private var broker: Process? = null
        /**
         * Original config text, kept so tearDownLive writes it back unchanged.
         */
        private lateinit var saved: String

        fun startBroker() {
            // Listens on loopback only and allows anonymous clients, since Peer connects without
            // credentials.
            val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $brokerPort 127.0.0.1\nallow_anonymous true\n") }
            broker = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val end = System.currentTimeMillis() + 10000
            // Polls a TCP connect every 50 ms; a failed connect means mosquitto is not listening
            // yet. After 10 s, check throws IllegalStateException.
            while (runCatching { Socket("127.0.0.1", brokerPort).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "mosquitto did not start" }
                Thread.sleep(50)
            }
        }

        /**
         * destroy then waitFor, so the process has exited before the caller goes on; does nothing
         * when no broker was started.
         */
        fun stopBroker() = broker?.run { destroy(); waitFor() }

        /** Own broker and shorter periods for every test of this class, set before its apps start. */
        @BeforeClass @JvmStatic fun setUpLive() {
            // The broker starts before the config points at it, so the first app start finds it
            // listening.
            startBroker()
            saved = config.readText()
            val json = Gson().fromJson(saved, JsonObject::class.java)
            // Periods and timeouts in milliseconds, shortened so the tracking and timeout rules
            // play out within a test's waits.
            json.getAsJsonObject("cfg").apply {
                addProperty("url_messaging", "tcp://127.0.0.1:$brokerPort")
                addProperty("period_telemetry_live", 1000)
                addProperty("period_tracking_requests", 2000)
                addProperty("timeout_tracking_requests", 3000)
                addProperty("timeout_min_location", 2000)
            }
            config.writeText(Gson().toJson(json))
        }

        @AfterClass @JvmStatic fun tearDownLive() {
            config.writeText(saved)
            stopBroker()
        }
    }
}
