/*
 * Keeps the app's in-memory state for contacts, contact requests, the last tracking request,
 * telemetry and invisibility mode, backed by a persister and refreshed through the api manager. On
 * construction it applies mocked contacts, restores persisted values while holding readyDispatcher
 * pending, and only then subscribes to auth and api events. Contacts returned by the api pass
 * through the api listener into the cache, are saved, and are dispatched to contacts listeners,
 * while logout clears the cached state. Most setters follow the same order: update memory,
 * persist, then notify the matching dispatcher.
 */
package net.torbevan.apps.locatenow.data

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import net.torbevan.api.ApiCallbacksHolder1
import net.torbevan.api.ApiManager
import net.torbevan.apps.locatenow.api.AppApiManager
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.TrackingRequest
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.mockers.AppMockersManager
import net.torbevan.apps.locatenow.mockers.ContactMocker
import net.torbevan.bricks.Dispatcher
import net.torbevan.data.Repo
import net.torbevan.data.base.IPersister
import net.torbevan.data.constants.ClientTypes
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.User
import net.torbevan.utils.Logger

class AppRepo(private val appContext: Context, persister: IPersister, private val appApiManager: AppApiManager, private val config: AppConfigManager)
    : Repo(persister, appApiManager) {

    /**
     * Written only by setLastTrackingRequest and by the persisted restore, and reset to null on
     * logout; contactsAreTracking reads it.
     */
    var lastTrackingRequest: TrackingRequest? = null
            private set

    /**
     * When true, getContacts answers from the cache without calling the api; api results and the
     * contacts mocker set it, while logout, invalidateContacts and getContacts(invalidate = true)
     * clear it.
     */
    private var contactsValid = false
    private var contacts = Contacts()
    // restoring sets this value directly, without persisting or dispatching
    private var invisibilityModeValue = false
    /**
     * The setter persists and dispatches on every assignment, even when the value is unchanged.
     */
    var invisibilityMode: Boolean
        get() = invisibilityModeValue
        set(invisible) {
            invisibilityModeValue = invisible
            persister.save(AppPersisterKeys.MODE_INVISIBLE, invisible)
            modeDispatcher.dispatch { it.onInvisibilityModeUpdate(invisible) }
        }

    private var outgoingContactRequests: MutableList<ContactRequest>? = null
    private var incomingContactRequests: MutableList<ContactRequest>? = null
    /**
     * Collects getContacts callbacks while a request is in flight, so concurrent callers share a
     * single api call and its result.
     */
    internal val contactsCallbacksHolder = ApiCallbacksHolder1<Contacts>()

    val contactsDispatcher = Dispatcher<ContactsListener>()
    val telemetryDispatcher = Dispatcher<TelemetryListener>()
    val trackingRequestDispatcher = Dispatcher<TrackingRequestListener>()
    val modeDispatcher = Dispatcher<ModeListener>()

    interface ContactsListener {
        fun onContactsUpdate(contacts: Contacts)
        fun onLiveContactRequest(contactRequest: ContactRequest)
    }

    interface TelemetryListener {
        fun onTelemetryUpdate(client: ITelemetryClient)
    }

    interface TrackingRequestListener {
        fun onTrackingRequestUpdate(trackingRequest: TrackingRequest)
    }

    interface ModeListener {
        fun onInvisibilityModeUpdate(invisibilityMode: Boolean)
    }

    fun updateFcmToken() {
        // nothing to do if not logged in
        if (!isLoggedIn()) return

        // Asynchronous: the token is stored and sent to the api only when the task succeeded and
        // produced a non-null result; failures are dropped silently.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) return@OnCompleteListener
                task.result?.run {
                    val token = this.token
                    setFcmToken(token)
                    // and send to api
                    appApiManager.setFcmToken(token)
                }
            })
    }

    /**
     * The local token is always blanked, but the api is told only while logged in.
     */
    fun clearFcmToken() {
        setFcmToken("")
        if (isLoggedIn()) appApiManager.clearFcmToken()
    }

    // when auth state changes (eg logout), clean up pending requests/callbacks to avoid problems later
    private val authApiListener = object : ApiManager.AuthListener {
        override fun onUserLoggedIn(user: User, token: String) {
            updateFcmToken()
        }
        override fun onUserLoggedOut() {
            // Clears the existing Contacts object in place, so the same instance stays referenced
            // by this repo.
            contacts.clear()
            contactsValid = false

            outgoingContactRequests?.clear()
            incomingContactRequests?.clear()

            lastTrackingRequest = null

            // Drops callbacks collected for a contacts request that was still pending at logout.
            contactsCallbacksHolder.clear()
            clearFcmToken()
        }
    }

    private val appApiListener = object : AppApiManager.AppApiListener {
        override fun onContactsReceived(contacts: Contacts) {
            contactsValid = true
            // The received contacts are merged into the cached object, but the parameter shadows
            // the field, so the lines below save and dispatch the received object, not the merged
            // cache.
            this@AppRepo.contacts.update(contacts)

            persister.save(AppPersisterKeys.CONTACTS, contacts)
            contactsDispatcher.dispatch { it.onContactsUpdate(contacts) }
        }
        override fun onContactRequestsReceived(asSender: Boolean, contactRequests: List<ContactRequest>) {
            // Each response replaces the whole list for its direction; a fresh mutable copy lets
            // addLiveIncomingContactRequest append to it.
            if (asSender) outgoingContactRequests = contactRequests.toMutableList()
            else incomingContactRequests = contactRequests.toMutableList()
        }
    }

    init {
        // Mocked contacts are applied before restoring, and listeners are added last, so api
        // events only arrive after local state is set up.
        applyMockedData()
        restorePersisted()
        appApiManager.authDispatcher.addListener(authApiListener)
        appApiManager.appApiDispatcher.addListener(appApiListener)
    }

    private fun applyMockedData() {
        // Runs only when a contacts mocker is registered; its contacts are marked valid, so
        // getContacts serves them without an api call unless invalidateContacts is used.
        AppMockersManager.i.getMocker<ContactMocker>(AppMockersManager.KEY_CONTACTS)?.run {
            // apply initially
            contacts.update(this.getRepoContacts())
            contactsValid = true

            // listen to updates and apply that too
            setTelemetryCallback { telClient -> telClient.telemetry?.run {
                // Mocked telemetry goes through setTelemetry, so it is persisted and dispatched
                // exactly like live telemetry.
                setTelemetry(telClient.asClient().clientType, telClient.clientId, this)
            } }
        }
    }

    private fun restorePersisted() {
        // register pending callbacks for readyDispatcher
        val trackingPendingId = readyDispatcher.addPending()
        // Both pending ids are registered before either load starts, and each load callback
        // finishes its own id, so the ready state waits for both loads whether or not a value was
        // stored.
        val invisModePendingId = readyDispatcher.addPending()

        persister.load(AppPersisterKeys.TRACKING_REQ_LAST) { trackingRequest: TrackingRequest? ->
            trackingRequest?.run { lastTrackingRequest = this }
            readyDispatcher.finishPending(trackingPendingId)
        }
        persister.load(AppPersisterKeys.MODE_INVISIBLE) { invisibleMode: Boolean? ->
            invisibleMode?.run { invisibilityModeValue = this }
            readyDispatcher.finishPending(invisModePendingId)
        }
    }

    fun getContacts(invalidate: Boolean = false, callback: (contacts: Contacts) -> Unit) {
        // if pending, we don't need to call api, but still added to holder
        val callbackPending = contactsCallbacksHolder.addIfPending(callback)
        // True when a request is already in flight; the callback then just waits for that
        // request's result.
        if (callbackPending) return

        // Mocked contacts stay valid, so the api's do not replace them.
        if (invalidate && AppMockersManager.i.getMocker<ContactMocker>(AppMockersManager.KEY_CONTACTS) == null) contactsValid = false
        // if we have valid data, call the callback right away
        if (contactsValid) {
            // Cached path: the caller is answered immediately and the holder is emptied.
            callback.invoke(contacts)
            contactsCallbacksHolder.clear()
            return
        }

        // Registered before the request so that both the success result and the error fallback
        // reach it; the fallback passes whatever the persister loads, which may be null.
        contactsCallbacksHolder.add(callback)

        // not valid, do request to api; on error fall back to the persisted contacts
        appApiManager.getContacts(
            { contactsCallbacksHolder.invoke(it) },
            { _,_ -> persister.load(AppPersisterKeys.CONTACTS) { loaded: Contacts? -> contactsCallbacksHolder.invoke(loaded) } } )
    }

    fun invalidateContacts() {
        contactsValid = false
        // Unlike getContacts(invalidate = true), this clears validity even when contacts are
        // mocked, so the api is always asked; the empty callback only triggers the fetch.
        getContacts(false) {}
    }

    /**
     * Users and devices are checked by their client type. Any other type returns false.
     */
    fun trackableExists(clientType: Int, clientId: Long): Boolean {
        return when(clientType) {
            ClientTypes.USER -> contacts.trackableUserExists(clientId)
            ClientTypes.DEVICE -> contacts.trackableDeviceExists(clientId)
            else -> false
        }
    }

    /**
     * Only user trackers are looked up; devices and every other type return false.
     */
    fun trackerExists(clientType: Int, clientId: Long): Boolean {
        return when(clientType) {
            ClientTypes.USER -> contacts.trackerUserExists(clientId)
            else -> false
        }
    }

    fun removeTrackable(trackable: ITelemetryClient, callback: ((Boolean) -> Unit)? = null) {
        // The cache is refetched once the api call reports back, and only then is the optional
        // callback run.
        appApiManager.removeContact(trackable.clientId, {
            // for now, always invalidate cache
            invalidateContacts()

            callback?.invoke(false)
        })
    }

    fun removeTracker(tracker: AppUser, callback: (() -> Unit)? = null) {
        appApiManager.removeTracker(tracker.id, {
            // for now, always invalidate cache
            invalidateContacts()

            callback?.invoke()
        })
    }

    fun getOutgoingContactRequests(callback: (requests: List<ContactRequest>?) -> Unit) {
        // The error handler is empty, so on failure the callback is never invoked.
        appApiManager.getContactRequests(true, { callback.invoke(it) }, { _,_ -> })
    }

    // use if unsure if current list is still valid (for example after receiving event)
    fun invalidateOutgoingContactRequests() {
        appApiManager.getContactRequests(true)
    }

    fun getIncomingContactRequests(callback: (requests: List<ContactRequest>) -> Unit) {
        appApiManager.getContactRequests(false, { callback.invoke(it) }, { _,_ -> })
    }

    fun addLiveIncomingContactRequest(contactRequest: ContactRequest) {
        // The list stays null until the first fetch, so it is created on demand here.
        if (incomingContactRequests == null) incomingContactRequests = mutableListOf()
        incomingContactRequests!!.add(contactRequest)
        contactsDispatcher.dispatch { it.onLiveContactRequest(contactRequest) }
    }

    fun setTelemetry(clientType: Int, clientId: Long, telemetry: Telemetry) {
        // Unknown client types, or an apply call returning null, end here with nothing saved or
        // dispatched.
        val telClient = when(clientType) {
                ClientTypes.USER -> contacts.applyUserTelemetry(clientId, telemetry)
                ClientTypes.DEVICE -> contacts.applyDeviceTelemetry(clientId, telemetry)
                else -> null
            } ?: return

        persister.save(AppPersisterKeys.TRACKABLE_TELEMETRY, telClient)
        telemetryDispatcher.dispatch { it.onTelemetryUpdate(telClient) }
    }

    fun setLastTrackingRequest(trackingRequest: TrackingRequest, justReceived: Boolean) {
        // if we just got this request, set reception time, otherwise we use last received time
        if (justReceived) trackingRequest.receptionTime = System.currentTimeMillis()

        lastTrackingRequest = trackingRequest
        persister.save(AppPersisterKeys.TRACKING_REQ_LAST, trackingRequest)
        trackingRequestDispatcher.dispatch { it.onTrackingRequestUpdate(trackingRequest) }
    }

    /**
     * Example: with a timeout of 60000 and receptionTime 1000000, at time 1050000 the check is
     * 1000000 > 990000, so true; at time 1070000 it is 1000000 > 1010000, so false.
     */
    fun contactsAreTracking(): Boolean {
        if (lastTrackingRequest == null) {
            Logger.log("lastTrackingRequest is null", appContext, "AppRepo::contactsAreTracking")
            return false
        }

        // tracking while the last request was received within the configured timeout
        return lastTrackingRequest!!.receptionTime > System.currentTimeMillis() -
                (config.getValue(AppConfigManager.TIMEOUT_TRACKING_REQ) as Number).toLong()
    }

    fun getLastMapCameraPosition(callback: (camPosition: CameraPosition?) -> Unit) {
        persister.load(AppPersisterKeys.MAP_CAMERA_POSITION, callback)
    }

    fun setLastMapCameraPosition(camPosition: CameraPosition) {
        persister.save(AppPersisterKeys.MAP_CAMERA_POSITION, camPosition)
    }

    fun getMapType(callback: (mapType: Int) -> Unit) {
        // When nothing has been stored, the normal map type is returned.
        persister.load(AppPersisterKeys.MAP_TYPE) { mapType: Int? -> callback.invoke(mapType ?: GoogleMap.MAP_TYPE_NORMAL) }
    }

    fun setMapType(type: Int) { persister.save(AppPersisterKeys.MAP_TYPE, type) }
}
