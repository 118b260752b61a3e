/*
 * Drives the map screen of a logged-in Alice through Robolectric, covering list, markers,
 * selection and following, the cluster dialog, stored map state, the invisibility switch, drawer,
 * feedback and the location-permission prompt. Helpers reach the GoogleMap the MapView hands out,
 * put contact telemetry into the repo as live messages would, and find list rows and views by
 * predicate. Every check polls with waitUntil because map and list updates arrive asynchronously.
 * Contacts come from the test server, and stopping it or holding its replies lets tests cover
 * failed and slow loads.
 */
package net.torbevan.apps.locatenow

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.navigation.NavigationView
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.managers.map.MapManager
import net.torbevan.apps.locatenow.screens.ContainerActivity
import net.torbevan.apps.locatenow.screens.MapFragment
import net.torbevan.apps.locatenow.screens.dialogs.ContactClusterDialog
import net.torbevan.apps.locatenow.screens.dialogs.FeedbackDialog
import net.torbevan.apps.locatenow.screens.dialogs.LocPermissionDialog
import net.torbevan.apps.locatenow.screens.menus.TrackableContextMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Date

class MapTest : AppTest() {

    private val bobAt = LatLng(48.1, 11.5)
    private val carAt = LatLng(-33.9, 151.2)

    /**
     * Casts the activity's current screen; throws when another screen is showing.
     */
    private val ContainerActivity.map: MapFragment get() = screen() as MapFragment

    private fun ContainerActivity.view(id: Int): View = findViewById(id)

    /** The stand-in map the map screen's MapView hands out. */
    private fun MapFragment.googleMap(): GoogleMap {
        // Captured through getMapAsync's callback, which may run later, hence the wait.
        var map: GoogleMap? = null
        mapView.getMapAsync { map = it }
        waitUntil { map != null }
        return map!!
    }

    private fun telemetry(at: LatLng, ageMs: Long = 0) = Telemetry().apply {
        // Age is measured from the repo's server-synced time rather than the device clock.
        time = Date(app.repo.syncedTime - ageMs)
        latitude = at.latitude
        longitude = at.longitude
        // These values feed the panel texts asserted in the selection test: "Approximate", "22.4
        // mph", "80%" and the charging icon.
        accuracy = 50f
        speed = 10f
        batteryLevel = 80
        batteryCharging = true
    }

    private fun ContainerActivity.listRow(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.contactList)
        // Rows bind asynchronously, so this waits until the adapter position has a view holder.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The names in the brief list, after its add button. */
    private fun ContainerActivity.listed(): List<String> {
        val count = findViewById<RecyclerView>(R.id.contactList).adapter!!.itemCount
        // Starts at 1 because position 0 holds the add button.
        return (1 until count).map { listRow(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /** Alice on the map with Bob (user 2) and her car (device 101), their telemetry set in the repo as it arrives live. */
    private fun aliceWithContacts(bob: LatLng, car: LatLng, bobPic: String? = null, carPic: String? = null): Pair<ContainerActivity, GoogleMap> {
        val activity = startLoggedIn()
        // Three items: the add button, Bob and the car.
        waitUntil { activity.findViewById<RecyclerView>(R.id.contactList).adapter!!.itemCount == 3 }
        // single() fails unless Alice has exactly one user contact and one device contact.
        app.repo.getContacts { it.trackableUsers.single().pic = bobPic; it.trackableDevices.single().pic = carPic }
        app.repo.setTelemetry(0, 2, telemetry(bob))
        app.repo.setTelemetry(1, 101, telemetry(car))
        return activity to activity.map.googleMap()
    }

    /**
     * Sorted by latitude, so the car (-33.9) always comes before Bob (48.1).
     */
    private fun GoogleMap.markersAt() = markers.map { it.position }.sortedBy { it.latitude }

    private fun GoogleMap.markerAt(at: LatLng): Marker {
        // Waits for exactly one marker at the position; single then fails if a duplicate appears
        // in the meantime.
        waitUntil { markers.count { it.position == at } == 1 }
        return markers.single { it.position == at }
    }

    /**
     * Depth-first search of the view tree, returning the first match in child order, or null.
     */
    private fun View.find(predicate: (View) -> Boolean): View? =
            if (predicate(this)) this
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(predicate) } }

    private fun View.button(text: String) = find { it is Button && it.text == text } as Button

    /**
     * Text of the Material snackbar's label when one sits under this view, else null.
     */
    private fun View.snackbar() = (find { it.id == com.google.android.material.R.id.snackbar_text } as TextView?)?.text?.toString()

    private fun ContainerActivity.leftNav() = findViewById<NavigationView>(R.id.leftNav)

    /**
     * Markers listed as car then Bob show both contacts are drawn. With the test server stopped, a
     * new start still lists both from storage; server.start runs in finally so later tests get the
     * server back. serverHeld delays the contacts reply while the activity is recreated, and the
     * list must still reach the new screen.
     */
    @Test
    fun contactsAppearInListAndOnMapAndComeFromStoreWhenApiFails() {
        val (activity, map) = aliceWithContacts(bobAt, carAt)
        assertEquals(listOf("Bob Baker", "Alice's car"), activity.listed())
        assertFalse(activity.view(R.id.trackablesEmpty).isShown)
        waitUntil { map.markersAt() == listOf(carAt, bobAt) }
        // A click on a marker selects its contact (the renderer routes it to the item).
        map.onMarkerClickListener!!.onMarkerClick(map.markerAt(bobAt))
        waitUntil { activity.text(R.id.selectedContactDisplayName) == "Bob Baker" }

        // With the server unreachable, get_contacts fails and the next start lists the stored contacts.
        server.stop()
        try {
            val again = start().get()
            waitUntil { again.screen() is MapFragment && again.listed() == listOf("Bob Baker", "Alice's car") }
        } finally {
            server.start()
        }

        // Turned while the contacts load (the server holds them up): they reach the new screen.
        val turned = serverHeld { controller!!.pause().stop().restart().resume().recreate().get() }
        waitUntil { turned.screen() is MapFragment && turned.listed() == listOf("Bob Baker", "Alice's car") }
    }

    /**
     * Dora has no contacts, so the adapter holds only the add button.
     */
    @Test
    fun noContactsShowsEmptyNotice() {
        val activity = startLoggedIn("dora", "dorapw12")
        waitUntil { activity.view(R.id.trackablesEmpty).isShown }
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.contactList).adapter!!.itemCount)
    }

    /**
     * Clicking Bob's row fills the panel from his telemetry and starts following: the camera moves
     * to him and the follow button hides. A camera move caused by a gesture shows the button
     * again, and clicking it resumes following. The own-location button centres on the simulated
     * fix and leaves following. The context menu shows remove_revoke for Bob, and a click on the
     * car's marker switches the selection.
     */
    @Test
    fun selectingContactShowsTelemetryFollowsAndCentresOnOwnLocation() {
        val (activity, map) = aliceWithContacts(bobAt, carAt)
        waitUntil { map.markers.size == 2 }
        activity.listRow(1).performClick()
        assertEquals("Bob Baker", activity.text(R.id.selectedContactDisplayName))
        assertEquals("@bob", activity.text(R.id.selectedContactUsername))
        assertTrue(activity.view(R.id.telemetryPanel).isShown)
        assertEquals(listOf("Live", String.format("%1.7f %2.7f", 48.1, 11.5), "Approximate", "22.4 mph", "80%"),
                listOf(R.id.updateState, R.id.locLocation, R.id.locAccuracy, R.id.movementValue, R.id.battLevel).map { activity.text(it) })
        assertTrue(activity.view(R.id.battChargeState).isShown)

        // Following: the camera goes to the contact; a gesture ends it, the follow button resumes it.
        waitUntil { map.cameraPosition.target == bobAt && !activity.view(R.id.followButton).isShown }
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(0.0, 0.0), 5f, 0f, 0f)))
        map.onCameraMoveStartedListener!!.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        assertTrue(activity.view(R.id.followButton).isShown)
        activity.view(R.id.followButton).performClick()
        waitUntil { map.cameraPosition.target == bobAt && !activity.view(R.id.followButton).isShown }

        // Own location, as Android's LocationManager has it, reached through the fused client.
        val own = Location("gps").apply { latitude = 51.5; longitude = -0.12; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(own)
        activity.view(R.id.currentLocationButton).performClick()
        waitUntil { map.cameraPosition.target == LatLng(51.5, -0.12) }
        assertTrue(activity.view(R.id.followButton).isShown)

        // Bob tracks Alice too, so the context menu offers removing and revoking.
        activity.view(R.id.contextButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu() as TrackableContextMenu
        assertTrue(shadowOf(menu).isShowing && menu.menu.findItem(R.id.remove_revoke).isVisible)

        // A marker click switches the selection.
        map.onMarkerClickListener!!.onMarkerClick(map.markerAt(carAt))
        waitUntil { activity.text(R.id.selectedContactDisplayName) == "Alice's car" }
        assertEquals(String.format("%1.7f %2.7f", -33.9, 151.2), activity.text(R.id.locLocation))
    }

    /**
     * Bob and the car share one position, so they draw as a single cluster marker. The car's
     * picture URL points at port 1 on loopback, where the load fails. The cluster image must still
     * carry Bob's colour glyph and the default picture. Clicking the marker opens
     * ContactClusterDialog; a map click then fires onContactOrClusterDeselect. An ACTION_UP on the
     * car's row selects the car and dismisses the dialog.
     */
    @Test
    fun clusterClickOpensDialogWhosePickSelects() {
        val (activity, map) = aliceWithContacts(bobAt, bobAt, "color:1565c0", "http://127.0.0.1:1/car.png")
        waitUntil { map.markers.size == 1 }
        // The car's picture fails to load: the cluster still gets its image, Bob's colour picture (its
        // person glyph) beside the default one.
        waitUntil { shadowOf(map.markers.single().icon!!.bitmap).description.let { "ic_person_black_24dp" in it && "userpic_default" in it } }
        map.onMarkerClickListener!!.onMarkerClick(map.markers.single())
        val fragments = activity.map.childFragmentManager
        waitUntil { (fragments.findFragmentByTag(ContactClusterDialog.TAG) as ContactClusterDialog?)?.view != null }
        // A map click deselects the cluster.
        var deselected = false
        activity.map.mapManager!!.dispatcher.addListener(object : MapManager.Listener {
            override fun onFollow() {}
            override fun onUnfollow() {}
            override fun onContactSelect(client: ITelemetryClient) {}
            override fun onContactClusterSelect(clients: List<ITelemetryClient>) {}
            override fun onContactOrClusterDeselect() { deselected = true }
        })
        map.onMapClickListener!!.onMapClick(carAt)
        assertTrue(deselected)
        val dialog = fragments.findFragmentByTag(ContactClusterDialog.TAG) as ContactClusterDialog
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.list)
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(setOf("Bob Baker", "Alice's car"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() }.toSet())
        rows.single { it.findViewById<TextView>(R.id.name).text == "Alice's car" }
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitUntil { activity.text(R.id.selectedContactDisplayName) == "Alice's car" && fragments.findFragmentByTag(ContactClusterDialog.TAG) == null }
        assertTrue(activity.view(R.id.telemetryPanel).isShown)
    }

    /**
     * Bob has NaN coordinates and the car is 30 minutes old, so only the car is drawn. Bob at 2
     * hours old is drawn only while selected, with z-index 20 above the car's 10 and the stale
     * colour on the panel. A second click on his row deselects him and removes his marker.
     */
    @Test
    fun mapShowsFreshOrSelectedContactsWithCoordinatesOnly() {
        val activity = startLoggedIn()
        waitUntil { activity.findViewById<RecyclerView>(R.id.contactList).adapter!!.itemCount == 3 }
        val map = activity.map.googleMap()
        app.repo.setTelemetry(0, 2, telemetry(LatLng(Double.NaN, Double.NaN)))
        app.repo.setTelemetry(1, 101, telemetry(carAt, ageMs = 30 * 60_000L))
        waitUntil { map.markersAt() == listOf(carAt) }
        app.repo.setTelemetry(0, 2, telemetry(bobAt, ageMs = 2 * 3600_000L))
        // Selected, the stale contact shows, drawn above the others on the stale panel colour.
        activity.listRow(1).performClick()
        waitUntil { map.markersAt() == listOf(carAt, bobAt) }
        assertEquals(listOf(10f, 20f), map.markers.sortedBy { it.position.latitude }.map { it.zIndex })
        assertEquals(app.getColor(R.color.colorTelemetryBgStale), (activity.view(R.id.telemetryPanel).background as ColorDrawable).color)
        activity.listRow(1).performClick()
        waitUntil { map.markersAt() == listOf(carAt) }
    }

    /**
     * One click on the map-type button gives hybrid. Stopping the activity after the camera move
     * lets the next start restore the map type, the target (10, 20) and zoom 9.
     */
    @Test
    fun mapTypeAndCameraAreAppliedStoredAndRestored() {
        startLoggedIn()
        val controller = start()
        waitUntil { controller.get().screen() is MapFragment }
        val map = controller.get().map.googleMap()
        waitUntil { map.onCameraIdleListener != null }
        controller.get().view(R.id.mapTypeButton).performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(10.0, 20.0), 9f, 0f, 0f)))
        controller.pause().stop()

        val next = start().get()
        waitUntil { next.screen() is MapFragment }
        val restored = next.map.googleMap()
        waitUntil { restored.mapType == GoogleMap.MAP_TYPE_HYBRID && restored.cameraPosition.target == LatLng(10.0, 20.0) }
        assertEquals(9f, restored.cameraPosition.zoom)
    }

    /**
     * The drawer's invisibility switch shows its panel, stops location tracking and persists true
     * under "mode_invisible".
     */
    @Test
    fun invisibilitySwitchIsStoredShowsPanelAndStopsLiveTelemetry() {
        val activity = startLoggedIn()
        waitUntil { app.locationManager.tracking }
        activity.view(R.id.menuButton).performClick()
        (activity.leftNav().menu.findItem(R.id.invisibilityMode).actionView as SwitchCompat).performClick()
        waitUntil { activity.view(R.id.invisibilityModePanel).isShown && !app.locationManager.tracking }
        var stored: Boolean? = null
        app.persister.load("mode_invisible") { value: Boolean? -> stored = value }
        waitUntil { stored == true }
    }

    /**
     * Dora's header shows her display name and username, and a picture drawn from her colour
     * rather than the default one.
     */
    @Test
    fun drawerHeaderShowsOwnPictureNameUsernameAndVersion() {
        val activity = startLoggedIn("dora", "dorapw12")
        activity.view(R.id.menuButton).performClick()
        val header = activity.leftNav().getHeaderView(0)
        assertEquals("Dora Dunn", header.findViewById<TextView>(R.id.displayName).text.toString())
        assertEquals("@dora", header.findViewById<TextView>(R.id.username).text.toString())
        // Dora's picture is a colour: drawn for her, not the layout's default picture.
        val pic = (header.findViewById<android.widget.ImageView>(R.id.userpic).drawable as BitmapDrawable).bitmap
        assertFalse(shadowOf(pic).description.contains("userpic_default"))
        assertEquals("Version 0.2.2 (public alpha)", activity.text(R.id.versionValue))
    }

    /**
     * Sending an empty form keeps the dialog open and shows a snackbar asking for input. With text
     * and the log box checked, the dialog closes, the server records the text for alice and
     * receives at least one more log.
     */
    @Test
    fun feedbackSendsTextAndLogOrAsksForInput() {
        val activity = startLoggedIn()
        val fragments = activity.map.childFragmentManager
        activity.leftNav().menu.performIdentifierAction(R.id.feedback, 0)
        waitUntil { (fragments.findFragmentByTag(FeedbackDialog.TAG) as FeedbackDialog?)?.view != null }
        val root = fragments.findFragmentByTag(FeedbackDialog.TAG)!!.requireView()
        root.button("Send").performClick()
        waitUntil { root.rootView.snackbar() == "Enter a message or attach the log" }

        // Baseline count, so only logs sent from this point on are counted.
        val logs = server.logs.size
        root.findViewById<EditText>(R.id.input).setText("The map works")
        root.findViewById<CheckBox>(R.id.logsCheckbox).isChecked = true
        root.button("Send").performClick()
        waitUntil { fragments.findFragmentByTag(FeedbackDialog.TAG) == null }
        assertEquals("The map works", server.feedback.last { it.username == "alice" }.text)
        waitUntil { server.logs.size > logs }
    }

    /**
     * Permission is denied after the first login, so the next start shows LocPermissionDialog. Its
     * "Allow…" button must request only ACCESS_FINE_LOCATION.
     */
    @Test
    fun withoutLocationPermissionDialogRequestsIt() {
        startLoggedIn()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start().get()
        waitUntil { activity.screen() is MapFragment }
        val fragments = activity.map.childFragmentManager
        waitUntil { fragments.findFragmentByTag(LocPermissionDialog.TAG)?.view != null }
        fragments.findFragmentByTag(LocPermissionDialog.TAG)!!.requireView().button("Allow…").performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
