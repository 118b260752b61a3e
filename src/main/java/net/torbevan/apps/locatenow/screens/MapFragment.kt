/*
 * Hosts the main map screen: a Google MapView driven by a MapManager, a horizontal list of brief
 * contact cards, a telemetry panel for the selected contact, a queue of incoming contact requests,
 * a navigation drawer on the START side and a contacts drawer on the END side. Contacts,
 * telemetry, user and mode data come from the app repo and the live service through listeners that
 * onStart registers and onStop removes. Each selection handler, whether fed by the map, the list
 * or a cluster dialog, ends in onContactSelected or onContactDeselected, which keep the header,
 * context button, telemetry panel and Back handling in step. The view is built in onCreateView and
 * wired in onViewCreated, and the map is handed to the MapManager only once getMapAsync reports it
 * ready.
 */
package net.torbevan.apps.locatenow.screens

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import net.torbevan.apps.locatenow.OperationsHelper
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.managers.LiveManager
import net.torbevan.apps.locatenow.managers.map.MapManager
import net.torbevan.apps.locatenow.mockers.AppMockersManager
import net.torbevan.apps.locatenow.mockers.ContactMocker
import net.torbevan.apps.locatenow.screens.adapters.BriefTrackableAdapter
import net.torbevan.apps.locatenow.screens.base.BaseAppFragment
import net.torbevan.apps.locatenow.screens.components.ContactRequestPanel
import net.torbevan.apps.locatenow.screens.components.TelemetryPanel
import net.torbevan.apps.locatenow.screens.dialogs.AddContactDialog
import net.torbevan.apps.locatenow.screens.dialogs.ContactClusterDialog
import net.torbevan.apps.locatenow.screens.dialogs.FeedbackDialog
import net.torbevan.apps.locatenow.screens.dialogs.LocPermissionDialog
import net.torbevan.apps.locatenow.screens.dialogs.ProgressDialog
import net.torbevan.apps.locatenow.screens.menus.TrackableContextMenu
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.apps.locatenow.services.RareTelemetryJobService
import net.torbevan.apps.locatenow.utils.AuxUtils
import net.torbevan.apps.locatenow.utils.ClientPicSetter
import net.torbevan.apps.locatenow.utils.fadeOut
import net.torbevan.apps.locatenow.utils.slideAndFadeIn
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.Queue
import net.torbevan.bricks.Repeater
import net.torbevan.data.Repo
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.User
import net.torbevan.utils.Logger
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.formatUsername
import net.torbevan.utils.isVisible
import net.torbevan.utils.makeGone
import net.torbevan.utils.makeVisible
import net.torbevan.utils.makeVisibleOrGone
import net.torbevan.utils.setTint

/**
 * Class-level suppression of unused-parameter warnings, since several click, drawer and repo
 * callbacks here take arguments (a clicked View, a drawer view, a token) that they never read.
 */
@Suppress("UNUSED_PARAMETER")
class MapFragment: BaseAppFragment() {

    override val useLiveService = true
    override val switchToLiveForeground = true

    /**
     * Set in onCreateView only when a context is present; onStart and the other lifecycle forwards
     * use it without a check, so they rely on that path having run.
     */
    lateinit var mapView: MapView
    /**
     * Created in onCreateView and otherwise null; most callers go through ?. so calls made without
     * it do nothing, while the getMapAsync callback in onStart uses !! and expects it to exist.
     */
    internal var mapManager: MapManager? = null

    /**
     * The contact whose details the header and telemetry panel show; set only in
     * onContactSelected, cleared in onContactDeselected, and read by the context button and the
     * periodic telemetry refresh, which both do nothing while it is null.
     */
    private var selectedTrackable: ITelemetryClient? = null

    private lateinit var briefContactsAdapter: BriefTrackableAdapter

    /**
     * Requests fetched on connect and requests pushed live both go through this queue, which hands
     * them to showContactRequest; the request panel listener calls advance() once the shown
     * request is answered or put off, so the next one can follow.
     */
    private var contactRequestsQueue = Queue<ContactRequest>(this::showContactRequest, 750L)

    private lateinit var ownClientPicSetter: ClientPicSetter

    /**
     * Built once in onAttach, started in onStart and stopped in onStop; each tick copies the
     * selected contact's telemetry into the panel.
     */
    private lateinit var telemetryPanelUpdateRepeater: Repeater

    // listeners

    private val contactListListener = object: BriefTrackableAdapter.Listener {

        // A tap on a card in the brief list moves the map selection too, then fills the header, so
        // list and map agree.
        override fun onItemSelect(item: ITelemetryClient) {
            mapManager?.selectContact(item)
            onContactSelected(item)
        }

        // Deselecting a card clears both the map's contact or cluster selection and the header.
        override fun onItemDeselect(item: ITelemetryClient) {
            mapManager?.deselectCurrentContactOrCluster()
            onContactDeselected()
        }

        override fun onActionAdd() {
            showContactAddDialog()
        }
    }

    /**
     * Picking one member of a cluster in the dialog selects it in the list (scrolling it into
     * view), on the map and in the header, the same three steps as any direct selection.
     */
    private val contactClusterListener = object : ContactClusterDialog.Listener {

        override fun onSelect(item: ITelemetryClient) {
            selectInContactList(item)
            mapManager?.selectContact(item)
            onContactSelected(item)
        }
    }

    /**
     * Built with this fragment and attached to the shared contact-actions dispatcher only between
     * onStart and onStop.
     */
    private val detailedContactsListener = DetailedContactsListener(this)

    private val contactRequestPanelListener = object : ContactRequestPanel.Listener {

        // The panel's buttons are disabled before the answer goes out, so further taps are ignored
        // while it is pending; onFail enables them again and onSuccess fades the whole panel out
        // instead.
        private fun respond(contactRequest: ContactRequest, accept: Boolean,
                            requestBack: Boolean = false,
                            onSuccess: () -> Unit, onFail: (Int, String) -> Unit) {
            view!!.findViewById<ContactRequestPanel>(R.id.contactRequestPanel)
                .makeButtonsEnabledOrNot(false)
            OperationsHelper.respondToContactRequest(app.repo, app.apiManager, liveService?.liveManager,
                contactRequest, accept, requestBack, onSuccess, onFail)
        }

        // Common end for every outcome that dismisses the panel: it fades out and the queue moves
        // to its next request. onLater uses it too without any API call, so a deferred request
        // only leaves the screen.
        private fun onSuccess() {
            val contactRequestPanel = view!!.findViewById<ContactRequestPanel>(R.id.contactRequestPanel)
            contactRequestPanel.fadeOut()
            contactRequestsQueue.advance()
        }

        // The API's response and error codes go to processApiResponse, with the general error
        // string as the fallback message.
        private fun onFail(responseCode: Int, errorCode: String) {
            view!!.findViewById<ContactRequestPanel>(R.id.contactRequestPanel)
                .makeButtonsEnabledOrNot(true)
            processApiResponse(responseCode, errorCode, getString(R.string.error_general))
        }

        // Accept and also ask the sender back (requestBack = true); onAcceptance and onRejection
        // leave requestBack at its default of false.
        override fun onAcceptanceWithRequest(contactRequest: ContactRequest) {
            respond(contactRequest, true, true, ::onSuccess, ::onFail)
        }

        override fun onAcceptance(contactRequest: ContactRequest) {
            respond(contactRequest, true, onSuccess = ::onSuccess, onFail = ::onFail)
        }

        override fun onRejection(contactRequest: ContactRequest) {
            respond(contactRequest, false, onSuccess = ::onSuccess, onFail = ::onFail)
        }

        override fun onLater(contactRequest: ContactRequest) {
            onSuccess()
        }
    }

    private var briefContactsLayoutManager = LinearLayoutManager(
        context, RecyclerView.HORIZONTAL, false)

    private val circleTransformation = CropCircleTransformation()

    // reacts to live connection state changes
    private val liveManagerListener = object : LiveManager.Listener {

        // Every connection state goes to onLiveConnectionStateChange; mode changes are ignored
        // here.
        override fun onConnectionStateChange(state: Int) {
            onLiveConnectionStateChange(state)
        }

        override fun onModeChange(mode: Int) {
        }

    }

    // we receive contacts & telemetry data from the Repo

    private val repoContactsListener = object : AppRepo.ContactsListener {

        // A full contacts update replaces the list and map contents and clears any selection, as
        // done in onContactsReceived.
        override fun onContactsUpdate(contacts: Contacts) {
            onContactsReceived(contacts)
        }

        override fun onLiveContactRequest(contactRequest: ContactRequest) {
            // A request pushed over the live connection joins the same queue as those fetched on
            // connect.
            contactRequestsQueue.add(contactRequest, true)
        }
    }

    private val repoTelemetryListener = object : AppRepo.TelemetryListener {

        // Telemetry for one client moves only that client on the map; the telemetry panel picks up
        // the change on the repeater's next tick, not here.
        override fun onTelemetryUpdate(client: ITelemetryClient) {
            mapManager?.updateContact(client)
        }
    }

    private val repoUserListener = object : Repo.UserListener {

        // Any user change redraws the drawer header; token changes and clearing need nothing on
        // this screen.
        override fun onUserUpdate(user: User) {
            updateOwnUserDetails()
        }

        override fun onUserTokenUpdate(token: String) {}
        override fun onUserCleared() {}
    }

    /**
     * Invisibility mode changes from the repo reach the drawer switch and the invisibility panel.
     */
    private val repoModeListener = object: AppRepo.ModeListener {

        override fun onInvisibilityModeUpdate(invisibilityMode: Boolean) {
            updateInvisibilityModeUi(invisibilityMode)
        }
    }

    private val mapManagerListener = object : MapManager.Listener {

        // A marker tapped on the map is mirrored into the brief list and the header.
        override fun onContactSelect(client: ITelemetryClient) {
            selectInContactList(client)
            onContactSelected(client)
        }

        // A cluster tap leaves no single contact selected, so the list and header are cleared
        // before the dialog lists the cluster's members; the dialog's choice comes back through
        // contactClusterListener.
        override fun onContactClusterSelect(clients: List<ITelemetryClient>) {
            briefContactsAdapter.deselect()
            onContactDeselected()
            val contactClusterDialog = ContactClusterDialog.show(childFragmentManager, clients)
            listenContactClusterDialog(contactClusterDialog)
        }

        override fun onContactOrClusterDeselect() {
            briefContactsAdapter.deselect()
            onContactDeselected()
        }

        // The follow button is hidden while the map follows the selected contact and shown again
        // when following stops; onContactDeselected hides it as well.
        override fun onFollow() {
            view!!.findViewById<ImageButton>(R.id.followButton).makeGone()
        }

        override fun onUnfollow() {
            view!!.findViewById<ImageButton>(R.id.followButton).makeVisible()
        }

    }

    /**
     * Starts disabled; the drawer listener enables it while a drawer is open so Back closes it,
     * and disables it again on close.
     */
    private val drawerBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            view!!.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }
    }

    /**
     * Enabled in onContactSelected and disabled in onContactDeselected, so Back clears a selection
     * only while one exists.
     */
    private val selectedTrackableBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            deselectContact()
        }
    }

    // Base methods

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.frg_map, container, false)

        // Back callbacks are registered before the context check, so they exist even when the rest
        // of the setup is skipped.
        initBackCallbacks()

        // With no context the inflated view is returned bare: mapManager stays null and mapView
        // and the adapter stay unset.
        if (context == null) {
            return view
        }

        // The map manager reports selection, cluster and follow events through its own dispatcher,
        // which this fragment hears via mapManagerListener.
        mapManager = MapManager(context!!, app.config, app.repo, app.locationManager).also {
            it.dispatcher.addListener(mapManagerListener)
        }

        mapView = view.findViewById(R.id.mapView)
        // MapView requires its host to forward lifecycle calls, starting with onCreate and the
        // saved state; the onStart through onLowMemory overrides below forward the rest.
        mapView.onCreate(savedInstanceState)

        briefContactsAdapter = BriefTrackableAdapter(app.config, app.repo).apply {
            dispatcher.addListener(contactListListener)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (context == null) return

        // onAppReady syncs the stored invisibility mode into the drawer once the app's ready
        // dispatcher fires.
        app.readyDispatcher.addListener(::onAppReady)

        // schedule periodic rare telemetry update
        RareTelemetryJobService.schedule(requireContext(), app.config)

        // Sized by the contact picture dimension; used for the user picture in the drawer header.
        ownClientPicSetter = ClientPicSetter(context!!, R.dimen.contact_pic_size)

        view.findViewById<ImageButton>(R.id.menuButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                view.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
            }
        })

        initLeftNavDrawer()

        // The menu receives the shared contact-actions dispatcher, or null when no entry is stored
        // under that key or it is not a Dispatcher.
        val contactContextMenu = TrackableContextMenu(context!!, view.findViewById(R.id.contextButton),
            app.sharedDispatchers[ContactActionsListener::class.java.name] as? Dispatcher<ContactActionsListener>)
        view.findViewById<ImageButton>(R.id.contextButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Shown only while a contact is selected; the second argument tells the menu
                // whether a tracker exists for that client's type and id.
                selectedTrackable?.let {
                    contactContextMenu.show(it, app.repo.trackerExists(it.asClient().clientType, it.clientId))
                }
            }
        })

        view.findViewById<ImageButton>(R.id.mapTypeButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onMapTypeClick()
            }
        })

        view.findViewById<ImageButton>(R.id.followButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mapManager?.followSelected()
            }
        })

        view.findViewById<ImageButton>(R.id.currentLocationButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mapManager?.centerCurrentLocation()
            }
        })

        view.findViewById<RecyclerView>(R.id.contactList).apply {
            // An instance already set on the RecyclerView is kept. selectInContactList scrolls
            // through briefContactsLayoutManager, so this instance is the one that has to end up
            // attached. Each view gets its own, as one stays attached to the list it was given.
            if (layoutManager == null) {
                briefContactsLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                layoutManager = briefContactsLayoutManager
            }
            adapter = briefContactsAdapter
        }

        // The panel gets config and repo once here; per-contact data arrives later through
        // setData.
        view.findViewById<TelemetryPanel>(R.id.telemetryPanel).init(app.config, app.repo)

        view.findViewById<ImageButton>(R.id.contactsButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDetailedContacts()
            }
        })

        // contact request panel

        view.findViewById<ContactRequestPanel>(R.id.contactRequestPanel)
            .dispatcher.addListener(contactRequestPanelListener)

        // Ensure location is enabled

        val permissionManager = app.permissionManager

        // Only the dialog is shown here; nothing on this screen waits for its outcome.
        if (!permissionManager.checkLocation(requireContext())) {
            LocPermissionDialog.show(childFragmentManager)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach can run more than once for the same fragment. The repeater is built only the
        // first time, so onStart and onStop always start and stop the same instance. The
        // config value must be numeric, or the cast throws.
        if (!this::telemetryPanelUpdateRepeater.isInitialized)
            telemetryPanelUpdateRepeater = Repeater(Looper.getMainLooper(),
                (app.config.getValue(AppConfigManager.PERIOD_TELEMETRY_UI) as Number).toLong(), false) {
                updateTelemetryPanel()
            }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()

        // first off, validate authentication

        app.apiManager.userAuthCheck(onFail = { responseCode, errorCode ->
            processApiResponse(responseCode, errorCode)
        })

        // Runs on each start once the map is ready; until then the map manager has no GoogleMap,
        // and the !! requires onCreateView to have created the manager.
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                mapManager!!.init(googleMap)
            }
        })
        // Each of these four listeners is removed again in onStop, so repo updates are handled
        // only between start and stop.
        app.repo.apply {
            contactsDispatcher.addListenerOnUiThread(repoContactsListener)
            telemetryDispatcher.addListenerOnUiThread(repoTelemetryListener)
            userDispatcher.addListenerOnUiThread(repoUserListener)
            modeDispatcher.addListenerOnUiThread(repoModeListener)
        }
        // once the app is ready, request contacts and the map type
        app.readyDispatcher.addListener {
            // Both answers can arrive after this fragment's view is gone, which onContactsReceived
            // and updateMapTypeUi check for before touching views.
            app.repo.apply {
                getContacts(true, OnContactsReceivedReference(this@MapFragment))
                getMapType(UpdateMapTypeUiReference(this@MapFragment))
            }
        }
        // Starts the periodic telemetry refresh, stopped again in onStop.
        telemetryPanelUpdateRepeater.start()
        // Hooks detailedContactsListener to the shared contact-actions dispatcher for as long as
        // the screen is started.
        listenDetailedContacts()
        // The mockers manager is resumed here and suspended in onStop; if a contact mocker is
        // registered, its dynamics are started with 2000 passed in.
        AppMockersManager.i.apply {
            resume()
            val contactMocker = getMocker<ContactMocker>(AppMockersManager.KEY_CONTACTS)
            contactMocker?.startDynamics(2000)
        }
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
        // Stopping clears the map manager's state and any selection, so after a restart nothing is
        // selected.
        mapManager?.purge()
        deselectContact()
        app.repo.contactsDispatcher.removeListener(repoContactsListener)
        app.repo.telemetryDispatcher.removeListener(repoTelemetryListener)
        app.repo.userDispatcher.removeListener(repoUserListener)
        app.repo.modeDispatcher.removeListener(repoModeListener)
        telemetryPanelUpdateRepeater.stop()
        unlistenDetailedContacts()
        AppMockersManager.i.suspend()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    private fun onAppReady() {
        // Syncs the drawer switch and invisibility panel with the repo's current mode.
        updateInvisibilityModeUi(app.repo.invisibilityMode)
    }

    // Live Service

    override fun onLiveServiceBound() {
        super.onLiveServiceBound()
        liveService?.let {
            it.liveManager.dispatcher.addListenerOnUiThread(liveManagerListener)
            // The current state is applied at once after registering, so the logo and problem
            // panel match it without waiting for the next change.
            onLiveConnectionStateChange(it.liveManager.connectionState)
            updateLogoState(it.liveManager.isConnected())
        }
    }

    override fun onLiveServiceUnbound() {
        super.onLiveServiceUnbound()
        liveService?.liveManager?.dispatcher?.removeListener(liveManagerListener)
        // With the service gone the logo is dimmed as if disconnected.
        updateLogoState(false)
    }

    // Specific methods

    private fun getInvisibilityModeSwitch(): SwitchCompat? {
        // The switch is the action view of the invisibility menu item; the result is null if that
        // view is missing or is not a SwitchCompat, and requireView throws if no view exists.
        val leftNav = requireView().findViewById<NavigationView>(R.id.leftNav)
        val navMenu = leftNav.menu
        val invisibilityModeMenuItem = navMenu.findItem(R.id.invisibilityMode)
        return invisibilityModeMenuItem.actionView as? SwitchCompat
    }

    private fun initBackCallbacks() {
        activity?.onBackPressedDispatcher?.let {
            // Tied to this fragment, so they leave the dispatcher when it stops and at its end.
            it.addCallback(this, selectedTrackableBackCallback)
            // The dispatcher runs the most recently added enabled callback first, so when both are
            // enabled Back closes the drawer before it clears a selection.
            it.addCallback(this, drawerBackCallback)
        }
    }

    private fun initLeftNavDrawer() {

        // Locked closed means no swipe opens either drawer, though openDrawer calls from
        // menuButton and contactsButton still work. While a drawer is open the lock is lifted so
        // it can be swiped shut, and closing locks it again.
        view!!.findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        view!!.findViewById<DrawerLayout>(R.id.drawer)
            .addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerClosed(drawerView: View) {
                    view!!.findViewById<DrawerLayout>(R.id.drawer)
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    drawerBackCallback.isEnabled = false
                }

                override fun onDrawerOpened(drawerView: View) {
                    view!!.findViewById<DrawerLayout>(R.id.drawer)
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                    drawerBackCallback.isEnabled = true
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) = Unit

                override fun onDrawerStateChanged(newState: Int) = Unit
            })

        val invisibilityModeSwitch = getInvisibilityModeSwitch()

        // Each change of the switch, whether tapped directly or toggled from its menu row, is
        // written to the repo's invisibility mode.
        invisibilityModeSwitch?.let {
            it.setOnCheckedChangeListener { _, isChecked ->
                app.repo.invisibilityMode = isChecked
            }
        }

        view!!.findViewById<NavigationView>(R.id.leftNav)
            .setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {

                    // Every branch returns false, which leaves the tapped item not shown as
                    // selected; a tap on the invisibility row toggles the switch, and the toggle
                    // runs the checked listener above.
                    when (item.itemId) {
                        R.id.invisibilityMode -> {
                            invisibilityModeSwitch?.toggle()
                            return false
                        }
                        R.id.feedback -> {
                            view!!.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                            FeedbackDialog.show(childFragmentManager)
                            return false
                        }
                        R.id.logOut -> {
                            view!!.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                            logOut()
                            return false
                        }
                    }

                    return false
                }
            })

        // Fills the header once here; later user changes refresh it through repoUserListener.
        updateOwnUserDetails()
        view!!.findViewById<TextView>(R.id.versionValue).text = AuxUtils.getAppVersionFull(resources)
    }

    private fun listenContactClusterDialog(dialog: ContactClusterDialog? = null) {
        // Without an argument, this looks for a dialog already shown under its tag. If none is
        // found, no listener is attached.
        val cDialog = dialog
            ?: childFragmentManager.findFragmentByTag(ContactClusterDialog.TAG)
                as ContactClusterDialog?
        cDialog?.dispatcher?.addListener(contactClusterListener)
    }

    private fun updateLogoState(connected: Boolean) {
        // Full opacity when connected, otherwise the alpha from the alpha_disconnected resource;
        // nothing happens without a context.
        if (context == null)
            return
        view!!.findViewById<ImageView>(R.id.logoIcon).alpha =
            if (connected)
                1f
            else
                ResourceUtils.getFloatRes(context!!, R.dimen.alpha_disconnected)
    }

    private fun updateOwnUserDetails() {
        val navView = view!!.findViewById<NavigationView>(R.id.leftNav)
        // The header is the drawer's first header view; with no user, the name and username are
        // empty and the picture setter gets null.
        val headerView = navView.getHeaderView(0)
        ownClientPicSetter.setClientPic(app.repo.user,
            headerView.findViewById(R.id.userpic))
        headerView.findViewById<TextView>(R.id.displayName).text = app.repo.user?.displayName ?: ""
        headerView.findViewById<TextView>(R.id.username).text =
            app.repo.user?.username?.formatUsername() ?: ""
    }

    private fun onLiveConnectionStateChange(state: Int) {
        // Fragment.isVisible is false when the fragment is not added, is hidden, or its view is
        // not attached and shown, so states arriving then change nothing, the request fetch
        // included.
        if (!isVisible)
            return
        updateLogoState(state == LiveManager.CONNSTATE_CONNECTED)
        // The problem panel slides in only if it is not already showing, so repeated failed or
        // dropped states do not replay the animation. Other states leave it as it is.
        if (!view!!.findViewById<ConstraintLayout>(R.id.connectionProblemPanel).isVisible() && ((state == LiveManager.CONNSTATE_FAILED) || (state == LiveManager.CONNSTATE_DROPPED)))
            view!!.findViewById<ConstraintLayout>(R.id.connectionProblemPanel).slideAndFadeIn(resources, true)
        else if (state == LiveManager.CONNSTATE_CONNECTED)
            view!!.findViewById<ConstraintLayout>(R.id.connectionProblemPanel).makeGone()
        // Each report of the connected state fetches pending incoming requests into the queue;
        // e.g. failed then connected first slides the problem panel in, then hides it, brightens
        // the logo and fetches requests.
        if (state == LiveManager.CONNSTATE_CONNECTED)
            app.repo.getIncomingContactRequests(this::onIncomingContactRequestsReceived)
    }

    internal fun onContactsReceived(contacts: Contacts) {
        // An answer reaching a fragment whose view is gone (its activity was recreated meanwhile)
        // is dropped: the new fragment asks at its own start.
        if (view == null) return
        // Any selection is dropped before the items are replaced, since the selected contact may
        // be absent from the new set.
        deselectContact()
        val trackables = contacts.trackables
        briefContactsAdapter.setItems(contacts, true)
        // update trackables empty notice
        view!!.findViewById<TextView>(R.id.trackablesEmpty)
            .makeVisibleOrGone(trackables.isEmpty())
        // The map receives only the trackables; an empty set also shows the empty notice above.
        mapManager?.updateContacts(trackables, true)
    }

    private fun onIncomingContactRequestsReceived(contactRequests: List<ContactRequest>) {
        contactRequestsQueue.add(contactRequests)
    }

    internal fun updateMapTypeUi(type: Int) {
        // Dropped as in onContactsReceived.
        if (view == null) return
        // Satellite and hybrid get white buttons and the filled icon, every other type gets
        // colorPrimary and the outline icon; e.g. MAP_TYPE_HYBRID gives white and filled,
        // MAP_TYPE_TERRAIN gives colorPrimary and outline.
        val contentColorRes = when(type) {
            GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID
                -> android.R.color.white
            else -> R.color.colorPrimary
        }
        view!!.findViewById<ImageButton>(R.id.mapTypeButton).setTint(contentColorRes)
        view!!.findViewById<ImageButton>(R.id.currentLocationButton).setTint(contentColorRes)
        view!!.findViewById<ImageButton>(R.id.followButton).setTint(contentColorRes)

        view!!.findViewById<ImageButton>(R.id.mapTypeButton).setImageResource(
            when (type) {
                GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID
                    -> R.drawable.ic_baseline_satellite_24
                else -> R.drawable.ic_outline_satellite_24
            })
    }

    private fun onMapTypeClick() {
        // Toggles only between normal and hybrid: normal goes to hybrid and any other type,
        // satellite and terrain included, goes to normal. Without a map manager the type reads as
        // normal, so the buttons and repo move to hybrid though no map changes.
        val mapType = mapManager?.mapType ?: GoogleMap.MAP_TYPE_NORMAL
        val newType = if (mapType == GoogleMap.MAP_TYPE_NORMAL)
            GoogleMap.MAP_TYPE_HYBRID
        else
            GoogleMap.MAP_TYPE_NORMAL
        // The new type goes to the map, the buttons and the repo, from which onStart's getMapType
        // asks for it.
        mapManager?.setMapType(newType)
        updateMapTypeUi(newType)
        app.repo.setMapType(newType)
    }

    internal fun selectInContactList(trackable: ITelemetryClient) {
        briefContactsAdapter.select(trackable)
        // Scrolling goes through briefContactsLayoutManager, which is why onViewCreated keeps that
        // field and the list's manager the same instance.
        briefContactsLayoutManager.scrollToPosition(briefContactsAdapter.getPositionForContact(trackable))
    }

    internal fun onContactSelected(trackable: ITelemetryClient) {
        selectedTrackable = trackable
        // The logo makes way for the name header; the username row is filled only when the
        // trackable is a User, otherwise it is shown empty.
        view!!.findViewById<ImageView>(R.id.logoIcon).makeGone()
        view!!.findViewById<TextView>(R.id.selectedContactDisplayName).text =
            selectedTrackable!!.asClient().displayName
        view!!.findViewById<TextView>(R.id.selectedContactDisplayName).makeVisible()
        view!!.findViewById<TextView>(R.id.selectedContactUsername).text =
            (selectedTrackable as? User)?.username?.formatUsername() ?: ""
        view!!.findViewById<TextView>(R.id.selectedContactUsername).makeVisible()
        view!!.findViewById<ImageButton>(R.id.contextButton).makeVisible()
        view!!.findViewById<TelemetryPanel>(R.id.telemetryPanel).setData(trackable.telemetry)
        // The panel slides in only from GONE, so choosing another contact while it shows just
        // swaps its data without replaying the animation.
        view!!.findViewById<TelemetryPanel>(R.id.telemetryPanel).run {
            if (visibility == View.GONE)
                slideAndFadeIn(resources, false)
        }
        // From now on Back deselects the contact through selectedTrackableBackCallback.
        selectedTrackableBackCallback.isEnabled = true
    }

    private fun onContactDeselected() {
        selectedTrackable = null
        view!!.findViewById<ImageButton>(R.id.contextButton).makeGone()
        view!!.findViewById<TextView>(R.id.selectedContactDisplayName).makeGone()
        view!!.findViewById<TextView>(R.id.selectedContactUsername).makeGone()
        view!!.findViewById<ImageView>(R.id.logoIcon).makeVisible()
        // The follow button is hidden with the rest of the header; mapManagerListener shows it
        // again on unfollow.
        view!!.findViewById<ImageButton>(R.id.followButton).makeGone()
        view!!.findViewById<TelemetryPanel>(R.id.telemetryPanel).makeGone()
        selectedTrackableBackCallback.isEnabled = false
    }

    /**
     * Clears the list, the map and the header together; used for Back, onStop and each new
     * contacts set.
     */
    private fun deselectContact() {
        briefContactsAdapter.deselect()
        mapManager?.deselectCurrentContactOrCluster()
        onContactDeselected()
    }

    private fun updateInvisibilityModeUi(invisibilityMode: Boolean) {
        // Setting isChecked runs the switch's checked listener only when the value differs, and
        // that listener writes the same value to the repo.
        getInvisibilityModeSwitch()?.let {
            it.isChecked = invisibilityMode
        }
        if (invisibilityMode)
            view!!.findViewById<ConstraintLayout>(R.id.invisibilityModePanel)
                .slideAndFadeIn(resources, true)
        else
            view!!.findViewById<ConstraintLayout>(R.id.invisibilityModePanel)
                .makeGone()
    }

    private fun updateTelemetryPanel() {
        // Runs on each repeater tick; nothing happens while no contact is selected.
        selectedTrackable?.let {
            view!!.findViewById<TelemetryPanel>(R.id.telemetryPanel).setData(it.telemetry)
        }
    }

    private fun showContactRequest(contactRequest: ContactRequest) {
        // A request without a sender, or a call with no context, is logged as unexpected and not
        // shown.
        if (contactRequest.sender == null) {
            Logger.unexpected("sender is empty", context, "MapFragment::showContactRequest")
            return
        }
        if (context == null) {
            Logger.unexpected("no context", null, "MapFragment::showContactRequest")
            return
        }
        // The panel is told whether the sender, looked up by client type and id, is already one of
        // this user's trackables.
        val trackableAlreadyAdded = app.repo.run {
            trackableExists(contactRequest.sender!!.clientType, contactRequest.sender!!.id)
        }
        view!!.findViewById<ContactRequestPanel>(R.id.contactRequestPanel)
            .setContactRequest(contactRequest, trackableAlreadyAdded)
        view!!.findViewById<ContactRequestPanel>(R.id.contactRequestPanel).slideAndFadeIn(resources, true)
    }

    // INTERFACE-related

    private fun listenDetailedContacts() {
        // Looked up by the listener interface's class name in the app's shared dispatchers; if no
        // entry exists or it is not a Dispatcher, the cast yields null and nothing is added.
        // unlistenDetailedContacts mirrors this lookup.
        val sharedDispatcher = app.sharedDispatchers[ContactActionsListener::class.java.name]
                as? Dispatcher<ContactActionsListener>
        sharedDispatcher?.addListener(detailedContactsListener)
    }

    private fun unlistenDetailedContacts() {
        val sharedDispatcher = app.sharedDispatchers[ContactActionsListener::class.java.name]
                as? Dispatcher<ContactActionsListener>
        sharedDispatcher?.removeListener(detailedContactsListener)
    }

    internal fun showContactAddDialog() {
        AddContactDialog.show(childFragmentManager)
    }

    private fun showDetailedContacts() {
        // The detailed contacts list sits in the END drawer, while the navigation menu uses START.
        view!!.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.END)
    }

    internal fun hideDetailedContacts() {
        view!!.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.END)
    }

    // API-related

    private fun logOut() {
        // The progress dialog cannot be cancelled, so the screen stays blocked until one of the
        // callbacks hides it. The FCM token is cleared before the logout call is made.
        ProgressDialog.show(childFragmentManager, cancellable = false)
        app.repo.clearFcmToken()
        app.apiManager.userLogout(onSuccess = {
            ProgressDialog.hide()
            gotoLogin()
        }, onFail = { responseCode, errorCode ->
            ProgressDialog.hide()
            processApiResponse(responseCode, errorCode)
        })
    }

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): MapFragment {
            return MapFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
