package net.torbevan.apps.locatenow

import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.screens.DetailedContactsFragment
import net.torbevan.apps.locatenow.screens.MapFragment
import net.torbevan.apps.locatenow.screens.components.ContactRequestPanel
import net.torbevan.apps.locatenow.screens.dialogs.AddContactDialog
import net.torbevan.apps.locatenow.utils.ApiReadables
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.base.Client
import net.torbevan.messaging.dfmp.Dfmp
import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.messaging.dfmp.data.ContactRequestResponseMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Jobs 17-19: adding contacts, answering contact requests, the detailed contacts drawer. */
class ContactsTest : AppTest() {

    /** The other side: a plain MQTT client that reads what reaches users' public inboxes. */
    private val inboxes = CopyOnWriteArrayList<Pair<Long, DfmpMsg>>()
    /**
     * MemoryPersistence keeps the peer's session out of files, and the generated id gives each
     * test instance's peer its own client id.
     */
    private val peer = MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), MemoryPersistence()).apply {
        connect()
        // The + wildcard matches one topic level, so splitting "locnow/user/13/in/public" on "/"
        // gives "13" at index 2. Payloads that decode to null are dropped. The callback runs on
        // Paho's thread, so the list is copy-on-write while the test thread reads it.
        subscribe("locnow/user/+/in/public") { topic, m ->
            Dfmp(Client(0, 0)).decode(m.payload)?.let { inboxes += topic.split("/")[2].toLong() to it }
        }
    }

    /**
     * Drops the connection after each test without waiting for work in flight, so peers of
     * finished tests stop collecting.
     */
    @After fun closePeer() = peer.disconnectForcibly()

    /**
     * Returns one user's messages in arrival order. The filter runs again on each call, so the
     * result includes anything received since the last call.
     */
    private fun inbox(userId: Long) = inboxes.filter { it.first == userId }.map { it.second }

    /** The other side's API calls, as plain HTTP. */
    private fun api(path: String, vararg fields: Pair<String, Any>): JsonObject {
        // Setting doOutput makes HttpURLConnection send a POST. The body is the fields as one JSON
        // object, and the reply must parse as a JSON object.
        val c = URL(BuildConfig.CONFIG_URL + path).openConnection() as HttpURLConnection
        c.doOutput = true
        // mapOf keeps the last value when a key is repeated.
        c.outputStream.use { it.write(Gson().toJson(mapOf(*fields)).toByteArray()) }
        return Gson().fromJson(c.inputStream.reader().readText(), JsonObject::class.java)
    }

    /**
     * Walks the tree depth-first in pre-order: each view comes before its descendants, and a plain
     * View yields only itself.
     */
    private fun View.all(): Sequence<View> =
            sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

    /**
     * Starts from rootView, so snackbars shown outside this view's own subtree are found too. Each
     * match is the Material snackbar's text view.
     */
    private fun View.snackbars() = rootView.all().filter { it.id == com.google.android.material.R.id.snackbar_text }
            .map { (it as TextView).text.toString() }.toList()

    /**
     * Matches the exact button text. It throws NoSuchElementException when no such button is in
     * the subtree.
     */
    private fun View.button(text: String) = all().first { it is Button && it.text == text }

    @Test
    fun addContactSendsRequestLiveAndPushAndShowsErrors() {
        // Waiting for the live connection lets the final request go out live as well as by push.
        val activity = startLoggedIn("dave", "davepw12")
        val map = activity.screen() as MapFragment
        waitUntil { liveService()?.liveManager?.isConnected() == true }
        val list = activity.findViewById<RecyclerView>(R.id.contactList)
        // Clicking the first of the two rows is what opens the add-contact dialog here.
        waitUntil { list.childCount == 2 }
        list.getChildAt(0).performClick()
        // Looks the dialog up again on each call, because it is cancelled and reopened later and a
        // held reference would point at the old one.
        val dialog = { map.childFragmentManager.findFragmentByTag(AddContactDialog.TAG) as AddContactDialog? }
        waitUntil { dialog()?.rootView != null }
        val view = dialog()!!.rootView!!
        // Types the name and presses send. It waits for that string among the snackbars only when
        // an error id is given, so a call without one returns at once.
        fun send(name: String, error: Int? = null) {
            view.findViewById<EditText>(R.id.input).setText(name)
            view.button("Send request").performClick()
            error?.let { waitUntil { app.getString(it) in view.snackbars() } }
        }
        // Each name trips one check in turn: the one-letter name, the logged-in user's own name, a
        // name the server does not know, and an existing contact.
        send("e", R.string.error_contact_add_none)
        send("dave", R.string.error_contact_add_us)
        send("nobody", R.string.error_contact_add)
        send("frank", R.string.error_contact_add_existing)
        // Edits the server's config text to cut trackable_users_max from 4 to 1, so erin hits the
        // limit. The replace needs that exact text, and the finally restores the file for the
        // tests that follow.
        val cfg = config.readText()
        try {
            config.writeText(cfg.replace("\"trackable_users_max\": 4", "\"trackable_users_max\": 1"))
            send("erin", R.string.error_contact_add_max)
        } finally {
            config.writeText(cfg)
        }
        // Cancelled while its request runs (the server held up): the failure that follows shows nothing and does no harm.
        serverHeld {
            send("nobody")
            // Cancels while the held request is still open, then waits until the dialog fragment
            // is gone.
            dialog()!!.dialog!!.cancel()
            waitUntil { dialog() == null }
        }
        // view is still the cancelled dialog's view. Its button coming back enabled shows that the
        // held request has ended.
        waitUntil { view.button("Send request").isEnabled }
        // Opens a new dialog, so it is fetched again through dialog() rather than through the old
        // view.
        list.getChildAt(0).performClick()
        waitUntil { dialog()?.rootView != null }
        dialog()!!.rootView!!.findViewById<EditText>(R.id.input).setText("erin")
        dialog()!!.rootView!!.button("Send request").performClick()
        // Success closes the dialog, and the request reaches erin both as a push and in user 11's
        // live inbox.
        waitUntil { dialog() == null && server.pushes("erin").isNotEmpty() && inbox(11).isNotEmpty() }
        val push = server.pushes("erin").single()
        // The push carries the DFMP bytes as Base64.
        val pushed = Dfmp(Client(0, 0)).decode(Base64.decode(push.msg, Base64.DEFAULT)) as ContactRequestMsg
        val live = inbox(11).single() as ContactRequestMsg
        // Checks that the push comes from dave at normal priority with DFMP sender id 10, that the
        // live message carries dave's names, and that both share one request id.
        assertEquals(listOf("dave", false, 10L, "dave", "Dave Dunn", pushed.id),
                listOf(push.sender, push.highPriority, pushed.sender?.id, live.senderUsername, live.senderDisplayName, live.id))
    }

    @Test
    fun incomingRequestsFetchedOnConnectOrLiveAreAnswered() {
        // gina starts with requests from Hank and Ivan waiting. The panel shows them one at a
        // time.
        val activity = startLoggedIn("gina", "ginapw12")
        val panel = activity.findViewById<ContactRequestPanel>(R.id.contactRequestPanel)
        // Waits for the panel to show the named request, presses the button, then waits for the
        // panel to hide, so the answers go strictly in turn.
        fun answer(name: String, button: String) {
            waitUntil { panel.isShown && panel.findViewById<TextView>(R.id.displayName).text == name }
            panel.button(button).performClick()
            waitUntil { !panel.isShown }
        }
        answer("Hank Hill", "Accept and request")
        answer("Ivan Irons", "Reject")
        // Jack asks through the API and live, as the app does.
        val token = api("user_login", "username_email" to "jack", "pw" to "jackpw12")["token"].asString
        // Creates the request on the server first, so the live message can carry its real id.
        val id = api("locnow/add_contact_request", "token" to token, "username" to "gina", "type" to 0)["id"].asLong
        // Receiver 13 is gina. The Dfmp below, with own client 16, fills in the sender.
        val msg = ContactRequestMsg(0, id, "jack", "Jack Jones", "").apply { receiver = Client(0, 13) }
        // Uses QoS 1 and no retain, so only a connected subscriber gets the message.
        peer.publish("locnow/user/13/in/public", Dfmp(Client(0, 16)).encode(msg), 1, false)
        answer("Jack Jones", "Later")
        // Later leaves the request open: when it comes again, it is answered.
        peer.publish("locnow/user/13/in/public", Dfmp(Client(0, 16)).encode(msg), 1, false)
        answer("Jack Jones", "Accept")
        // User 14 must get both the request back and the response, and user 15 only the rejection.
        waitUntil { server.pushes("hank").any { it.sender == "gina" } && inbox(14).size == 2 && inbox(15).size == 1 }
        // Sorting by type lets the destructuring take the request first. This holds only while the
        // request's type is the lower of the two.
        val (requestBack, response) = inbox(14).sortedBy { it.type }
        response as ContactRequestResponseMsg
        val rejection = inbox(15).single() as ContactRequestResponseMsg
        // Request 10 is accepted with gina's request sent back, and request 11 is rejected.
        assertEquals(listOf(10L, true, "gina", 11L, false),
                listOf(response.contactRequestId, response.accept, (requestBack as ContactRequestMsg).senderUsername,
                        rejection.contactRequestId, rejection.accept))
        var contacts: Contacts? = null
        // The repo answers through a callback, hence the wait. The trackers then hold hank and
        // jack but not ivan.
        app.repo.getContacts { contacts = it }
        waitUntil { contacts != null }
        assertEquals(setOf("hank", "jack"), contacts!!.trackers.map { it.username }.toSet())
    }

    @Test
    fun detailedContactsListSelectAddAndContextMenus() {
        val activity = startLoggedIn("kate", "katepw12")
        val map = activity.screen() as MapFragment
        waitUntil { liveService()?.liveManager?.isConnected() == true }
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer)
        val detailed = map.childFragmentManager.findFragmentByTag(DetailedContactsFragment.TAG)!!
        val addButton = detailed.requireView().findViewById<View>(R.id.addButton)
        // Android runs the drawer's slide as it draws frames; Robolectric draws none.
        fun drawerOpen() = drawer.run { computeScroll(); isDrawerOpen(GravityCompat.END) }
        // Selects tab i, waits until its child fragment tagged "f" plus the index is shown, and
        // returns that fragment's list.
        fun tab(i: Int): RecyclerView {
            activity.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select()
            waitUntil { detailed.childFragmentManager.findFragmentByTag("f$i")?.view?.isShown == true }
            return detailed.childFragmentManager.findFragmentByTag("f$i")!!.requireView().findViewById(R.id.list)
        }
        // Returns only the rows attached as children, which are the ones laid out.
        fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
        fun RecyclerView.names() = rows().map { it.findViewById<TextView>(R.id.displayName).text.toString() }
        fun RecyclerView.row(name: String) = rows().first { it.findViewById<TextView>(R.id.displayName).text == name }
        // Opens the row's popup and checks which item ids are visible, in order. It clicks the
        // item through the shadow's listener, then waits for the snackbar and the new list of
        // names.
        fun RecyclerView.menu(name: String, item: Int, visible: List<Int>, snackbar: Int, names: List<String>) {
            row(name).findViewById<ImageButton>(R.id.menuButton).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            assertEquals(visible, (0 until popup.menu.size()).map { popup.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId })
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            waitUntil { app.getString(snackbar) in activity.window.decorView.snackbars() && names() == names }
        }

        activity.findViewById<View>(R.id.contactsButton).performClick()
        waitUntil { drawerOpen() }
        val trackables = tab(0)
        waitUntil { trackables.names() == listOf("Luke Lane", "Mia Moss") }
        // A press the list takes over for a scroll ends in a cancel: the rows still show new telemetry.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL).forEach {
            // Sends down then cancel at 0,0 with zero times, as a scroll takeover would.
            trackables.row("Mia Moss").dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0))
        }
        // Telemetry stamped with the synced time for client 19, Mia, so her row counts it as
        // current and shows Live.
        app.repo.setTelemetry(0, 19, Telemetry().apply { time = Date(app.repo.syncedTime); latitude = 1.0; longitude = 2.0 })
        waitUntil { trackables.row("Mia Moss").findViewById<TextView>(R.id.updateState).text == "Live" }
        // Only Luke shows the mutual-contact icon, and the add button shows on the first tab.
        assertEquals(listOf(true, false, true), listOf(trackables.row("Luke Lane").findViewById<View>(R.id.mutualContactIcon).isShown,
                trackables.row("Mia Moss").findViewById<View>(R.id.mutualContactIcon).isShown, addButton.isShown))
        addButton.performClick()
        waitUntil { map.childFragmentManager.findFragmentByTag(AddContactDialog.TAG) != null }
        (map.childFragmentManager.findFragmentByTag(AddContactDialog.TAG) as AddContactDialog).dismiss()
        // Picking a row closes the drawer and makes that contact the selected one.
        trackables.row("Mia Moss").performClick()
        waitUntil { !drawerOpen() }
        assertEquals("Mia Moss", activity.text(R.id.selectedContactDisplayName))

        activity.findViewById<View>(R.id.contactsButton).performClick()
        waitUntil { drawerOpen() }
        // A trackable offers only Remove, and after it only Luke is left.
        trackables.menu("Mia Moss", R.id.remove, listOf(R.id.remove), R.string.contact_remove_complete, listOf("Luke Lane"))
        val trackers = tab(1)
        waitUntil { trackers.names() == listOf("Luke Lane", "Frank Fox") }
        // The add button hides on the trackers tab.
        assertEquals(false, addButton.isShown)
        // Frank, a tracker only, offers Add, Remove and Revoke. Revoking drops him from the list.
        trackers.menu("Frank Fox", R.id.revoke, listOf(R.id.add, R.id.remove, R.id.revoke), R.string.contact_revoke_complete, listOf("Luke Lane"))
        // Frank may also get tracking requests from apps of earlier tests still running.
        waitUntil { inbox(12).any { it.type == Types.CONTACT_REVOCATION } }
        // Exactly one revocation reaches user 12, and its sender is client 17.
        assertEquals(17L, inbox(12).single { it.type == Types.CONTACT_REVOCATION }.sender?.id)
        // Luke offers Remove and the combined remove-and-revoke. The combined action empties both
        // tabs.
        tab(0).menu("Luke Lane", R.id.remove_revoke, listOf(R.id.remove, R.id.remove_revoke),
                R.string.contact_remove_revoke_complete, emptyList())
        assertEquals(emptyList<String>(), tab(1).names())
    }

    @Test
    fun operationsSendNothingWithoutNameOrIdAndPushOnlyAfterALiveSend() {
        // Every call below passes null as the third argument. The last assertion checks that no
        // push follows.
        startLoggedIn("erin", "erinpw12")
        val results = mutableListOf<Any>()
        val ok = { results += "ok" }
        val fail = { code: Int, error: String -> results += code to error }
        // A blank name and a request with no id send nothing and call neither callback, so the
        // wait below expects only two results.
        OperationsHelper.sendContactRequest(app.repo, app.apiManager, null, " ", ok, fail)
        OperationsHelper.respondToContactRequest(app.repo, app.apiManager, null, ContactRequest(), true, false, ok, fail)
        // Requests run in order: any sent above would answer before these.
        OperationsHelper.sendContactRequest(app.repo, app.apiManager, null, "frank", ok, fail)
        // The second identical request fails with code 2 and "existing" after the first succeeds.
        OperationsHelper.sendContactRequest(app.repo, app.apiManager, null, "frank", ok, fail)
        waitUntil { results.size == 2 }
        assertEquals(listOf("ok", 2 to "existing"), results)
        assertEquals(emptyList<Any>(), server.pushes("frank"))
    }

    @Test
    fun contactRequestErrorsAreReadable() {
        // "not_found" and "other" share one text, and the empty code, appended last, maps to an
        // empty string.
        val texts = listOf(R.string.error_contact_add_us, R.string.error_contact_add_max, R.string.error_contact_add_existing,
                R.string.error_contact_add, R.string.error_contact_add).map { app.getString(it) } + ""
        assertEquals(texts, listOf("us", "max", "existing", "not_found", "other", "")
                .map { ApiReadables.contactRequestErrorToText(app.resources, it) })
    }
}
