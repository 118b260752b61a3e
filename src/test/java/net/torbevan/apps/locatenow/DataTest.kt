/*
 * Checks what the app keeps across runs and how its stores read back. It covers a restart on the
 * same files, the deprecated prefs persister, the database copy of contacts and the mock contacts'
 * timed telemetry. Most tests write through the repo or persister and then poll with loaded(),
 * defined at the end, which turns the persister's callback load into a blocking read. Two equality
 * tests pin down that requests match by id and clients by type and id. The mocker test changes
 * shared mock data and mocker state, and its finally block puts both back.
 */
package net.torbevan.apps.locatenow

import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import net.torbevan.apps.locatenow.data.AppPersisterKeys
import net.torbevan.apps.locatenow.data.AppPrefsPersister
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.AppDevice
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.TrackingRequest
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.mockers.AppMockersManager
import net.torbevan.apps.locatenow.mockers.ContactMockData.TelemetryChange
import net.torbevan.apps.locatenow.mockers.data.contactDataOne
import net.torbevan.apps.locatenow.screens.MapFragment
import net.torbevan.data.PersisterKeys
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.User
import net.torbevan.entities.base.Client
import net.torbevan.mockers.base.BaseMockersManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/** Jobs 28-30: what the app keeps, the prefs persister and the contact mocker. */
class DataTest : AppTest() {

    /** Job 28: a new app on the same files starts on the map with what the last one saved. */
    @Test
    fun savedDataIsThereAfterRestart() {
        // Logs in the default user, alice, and waits until her contacts have reached storage.
        startLoggedIn()
        val repo = app.repo
        waitUntil { loaded<Contacts>(AppPersisterKeys.CONTACTS)!!.trackableUsers.isNotEmpty() }
        // Destroys the activity first, so the values set below are written while no screen is
        // running.
        controller!!.pause().stop().destroy()
        // Waits for the camera the closing map saves, so that save is done before the one below
        // replaces it.
        waitUntil { loaded<CameraPosition>(AppPersisterKeys.MAP_CAMERA_POSITION) != null }
        val camera = CameraPosition(LatLng(3.5, 4.5), 9f, 0f, 0f)
        // Client 2's battery of 40 is later read back inside the saved contacts.
        repo.setTelemetry(0, 2, Telemetry().apply { time = Date(1000); latitude = 1.5; longitude = 2.5; batteryLevel = 40 })
        repo.setMapType(GoogleMap.MAP_TYPE_HYBRID)
        repo.setLastMapCameraPosition(camera)
        repo.invisibilityMode = true
        repo.setLastTrackingRequest(TrackingRequest().apply { time = 77; sender = Client(0, 2) }, true)
        // All five values must be in storage before the restart, since the new app sees only what
        // was saved.
        val saved = { loaded<CameraPosition>(AppPersisterKeys.MAP_CAMERA_POSITION) == camera &&
                loaded<TrackingRequest>(AppPersisterKeys.TRACKING_REQ_LAST)?.time == 77L &&
                loaded<Contacts>(AppPersisterKeys.CONTACTS)!!.trackableUsers[0].telemetry!!.batteryLevel == 40 &&
                loaded<Int>(AppPersisterKeys.MAP_TYPE) == GoogleMap.MAP_TYPE_HYBRID && loaded<Boolean>(AppPersisterKeys.MODE_INVISIBLE)!! }
        waitUntil(done = saved)

        // Only the files carry over into the new app, so everything checked below comes from
        // storage.
        restart()
        val activity = start().get()
        // The restored map type shows that the map has started from saved data.
        waitUntil { (activity.screen() as? MapFragment)?.mapManager?.mapType == GoogleMap.MAP_TYPE_HYBRID }
        // repo still points at the old app's repo, so this compares the old run's token with the
        // new one.
        assertEquals(listOf("alice", repo.userToken), listOf(app.repo.user!!.username, app.repo.userToken))
        assertTrue(app.repo.invisibilityMode && app.repo.lastTrackingRequest!!.receptionTime > 0)
        assertEquals(Client(0, 2), app.repo.lastTrackingRequest!!.sender)
        assertTrue(saved())
        // Trackables keep their order: user 2, then device 101.
        assertEquals(listOf(2L, 101L), loaded<Contacts>(AppPersisterKeys.CONTACTS)!!.trackables.map { it.clientId })
    }

    /** Job 29: the deprecated prefs persister gives back what it names. */
    @Test
    @Suppress("DEPRECATION")
    fun prefsPersisterKeepsItsKeys() {
        // Writes values of several types under their keys. A second persister reads them back, so
        // the check does not rest on the first instance.
        AppPrefsPersister(app).run {
            save(PersisterKeys.USER, User().apply { id = 7; username = "zoe"; displayName = "Zoe"; email = "zoe@example.com"; pic = "color:#123456" })
            save(PersisterKeys.USER_TOKEN, "tok")
            save(PersisterKeys.FCM_TOKEN, "fcm")
            save(AppPersisterKeys.MAP_CAMERA_POSITION, CameraPosition(LatLng(1.5, -2.5), 11f, 0f, 0f))
            save(AppPersisterKeys.TRACKING_REQ_LAST, TrackingRequest().apply { time = 5; sender = Client(1, 3) })
        }
        val loaded = mutableMapOf<String, Any?>()
        AppPrefsPersister(app).run {
            listOf(PersisterKeys.USER, PersisterKeys.USER_TOKEN, PersisterKeys.FCM_TOKEN, AppPersisterKeys.MAP_CAMERA_POSITION,
                    AppPersisterKeys.TRACKING_REQ_LAST).forEach { key -> load<Any>(key) { loaded[key] = it } }
        }
        // Reads the results straight after load with no wait, so this relies on each load callback
        // having run before load returns.
        val user = loaded[PersisterKeys.USER] as User
        assertEquals(listOf(7L, "zoe", "Zoe", "zoe@example.com", "color:#123456"),
                listOf(user.id, user.username, user.displayName, user.email, user.pic))
        assertEquals(listOf("tok", "fcm", CameraPosition(LatLng(1.5, -2.5), 11f, 0f, 0f)),
                listOf(loaded[PersisterKeys.USER_TOKEN], loaded[PersisterKeys.FCM_TOKEN], loaded[AppPersisterKeys.MAP_CAMERA_POSITION]))
        val request = loaded[AppPersisterKeys.TRACKING_REQ_LAST] as TrackingRequest
        // The sender keeps its type 1 as well as its id.
        assertEquals(listOf(5L, Client(1, 3)), listOf(request.time, request.sender))
    }

    /** Job 30: the mock contacts, their telemetry renewed every 5 s while the map runs. */
    @Test
    fun mockContactsMoveWhileTheMapRuns() {
        AppMockersManager.i.init()
        // Saves the dynamics so the finally block can put them back, since contactDataOne is
        // shared by the whole process.
        val dynamics = contactDataOne.telemetryDynamics
        // Jack moves north by 1 degree, then by 2 on each later tick.
        contactDataOne.telemetryDynamics = listOf(listOf(TelemetryChange(latOffset = 1.0), TelemetryChange(latOffset = 2.0)))
        try {
            startLoggedIn()
            var contacts: Contacts? = null
            app.repo.getContacts { contacts = it }
            // Read without a wait, so this relies on getContacts answering before it returns.
            assertEquals(listOf("jackwane", "andy568", "mrsimon55", "emy35"), contacts!!.trackableUsers.map { it.username })
            val updates = mutableListOf<Triple<Long, Long, Double?>>()
            // Logs each update with its client id, uptime in ms and latitude, for the timing and
            // movement checks.
            app.repo.telemetryDispatcher.addListener(object : AppRepo.TelemetryListener {
                override fun onTelemetryUpdate(client: ITelemetryClient) {
                    updates += Triple(client.clientId, SystemClock.uptimeMillis(), client.telemetry?.latitude)
                }
            })
            // Stopped before the first tick, 2 s after the map started: nothing moves until it starts again.
            controller!!.pause().stop()
            // With the activity stopped, 6 s pass without a single update.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            assertEquals(0, updates.size)
            controller!!.restart().resume()

            // The checks below need at least three updates from Jack, id 1000, within these 12 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
            val jack = updates.filter { it.first == 1000L }
            // Consecutive ticks are 5000 ms apart, within 100 ms.
            assertEquals(5000.0, (jack[1].second - jack[0].second).toDouble(), 100.0)
            (1..2).forEach { assertEquals(2.0, jack[it].third!! - jack[it - 1].third!!, 1e-9) }
            // The first six updates cover three different clients, so Jack is not the only one
            // moving.
            assertEquals(3, updates.take(6).map { it.first }.toSet().size)

            // Stopping again halts the ticks: the count taken now does not grow over 6 s.
            controller!!.pause().stop()
            val seen = updates.size
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            assertEquals(seen, updates.size)
        } finally {
            contactDataOne.telemetryDynamics = dynamics
            // The mocker is a process-wide switch: off again for the next tests.
            BaseMockersManager::class.java.getDeclaredField("mockers").apply { isAccessible = true }
                    .let { (it.get(AppMockersManager.i) as HashMap<*, *>).clear() }
        }
    }

    /** Contacts, with and without telemetry, read back from the DB as they were saved. */
    @Test
    fun contactsRoundTripThroughTheDb() {
        // Sets every telemetry field to a non-default value, so a field lost on the way would
        // show.
        val full = Telemetry().apply {
            time = Date(123456789); latitude = 1.25; longitude = -2.5; altitude = 30.5; accuracy = 4.5f; bearing = 90f
            speed = 2.5f; batteryLevel = 55; batteryCharging = true
        }
        val contacts = Contacts().apply {
            trackableUsers = listOf(AppUser().apply { id = 5; username = "u5"; displayName = "U Five"; email = "u5@example.com"
                pic = "color:#ff0000"; status = User.STATUS_ACTIVE; userType = 0; telemetry = full })
            trackableDevices = listOf(AppDevice().apply { id = 6; displayName = "Car"; pic = "p" })
            trackerUsers = listOf(AppUser().apply { id = 7; username = "u7" })
        }
        // Saves straight through the persister, then polls until both trackables, the user and the
        // device, are back.
        app.persister.save(AppPersisterKeys.CONTACTS, contacts)
        waitUntil { loaded<Contacts>(AppPersisterKeys.CONTACTS)!!.trackables.size == 2 }
        val back = loaded<Contacts>(AppPersisterKeys.CONTACTS)!!
        val user = back.trackableUsers.single()
        assertEquals(listOf(5L, "u5", "U Five", "u5@example.com", "color:#ff0000", "active", 0),
                listOf(user.id, user.username, user.displayName, user.email, user.pic, user.status, user.userType))
        assertEquals(fields(full), fields(user.telemetry!!))
        val device = back.trackableDevices.single()
        assertEquals(listOf(6L, "Car", "p"), listOf(device.id, device.displayName, device.pic))
        // The device was saved without telemetry but reads back with a Telemetry equal, field by
        // field, to a new one.
        assertEquals(fields(Telemetry()), fields(device.telemetry!!))
        // A tracker saved with only an id and a username reads back under its id.
        assertEquals(listOf(7L), back.trackers.map { it.id })
    }

    /** Requests are the same by id alone; clients by type and id. */
    @Test
    fun contactRequestsAndClientsEqualByIdentity() {
        // Builds requests that can differ only in the sender's username.
        fun request(id: Long?, sender: String) = ContactRequest().apply { this.id = id; this.sender = User().apply { username = sender } }
        assertEquals(request(9, "a"), request(9, "b"))
        assertEquals(request(9, "a").hashCode(), request(9, "b").hashCode())
        // 1L shl 40 is 1099511627776, past the Int range, and the hash still ignores the sender
        // there.
        assertEquals(request(1L shl 40, "a").hashCode(), request(1L shl 40, "b").hashCode())
        assertNotEquals(request(9, "a"), request(10, "a"))
        // remove uses equals, so a request with id 9 and another sender removes the stored one.
        assertEquals(listOf(request(10, "c")), mutableListOf(request(9, "a"), request(10, "c")).apply { remove(request(9, "b")) })

        val user = AppUser().apply { id = 2; username = "bob" }
        // A user with id 2 equals Client(0, 2) and has the same hash, so users and clients mix in
        // sets and maps.
        assertEquals(Client(0, 2), user)
        assertEquals(Client(0, 2).hashCode(), user.hashCode())
        // Same id but a different type: a device is not that user.
        assertNotEquals(AppDevice().apply { id = 2 }, user)
        // Client(0, 2) and the user collapse into one element, while Client(1, 2) stays apart,
        // leaving 2.
        assertEquals(2, setOf(Client(0, 2), user, Client(1, 2)).size)
    }

    /**
     * Lists the telemetry fields so two Telemetry objects can be compared field by field.
     */
    private fun fields(t: Telemetry) = listOf(t.time, t.latitude, t.longitude, t.altitude, t.accuracy, t.bearing, t.speed,
            t.batteryLevel, t.batteryCharging)
}

/** What the app's persister gives for [key] now. */
@Suppress("UNCHECKED_CAST")
fun <R> AppTest.loaded(key: String): R? {
    // Unit marks "no answer yet" because null is a valid result. The wait then holds until the
    // callback has run, whether inside load or later.
    var result: Any? = Unit
    app.persister.load<R>(key) { result = it }
    waitUntil { result != Unit }
    return result as R?
}
