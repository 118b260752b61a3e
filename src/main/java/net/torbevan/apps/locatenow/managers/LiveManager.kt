/*
 * Runs the app's live location session: it switches among offline, shot, tracked and foreground
 * modes, keeps a messaging connection open while a mode needs it, and sends or receives location
 * telemetry and tracking requests. All work runs on one private HandlerThread whose looper is
 * shared by the messenger, the repeaters and location tracking. The enter and quit methods set the
 * mode and connect if needed; once connected, the messenger listener's onReady runs the matching
 * proceedConnectedFor step. Connection failures either schedule reconnection or end the session,
 * depending on the mode. Repo listeners react to token, contact and invisibility changes, and a
 * partial wake lock is held while a mode is active.
 */
package net.torbevan.apps.locatenow.managers

import android.content.Context
import android.location.Location
import android.os.HandlerThread
import android.os.PowerManager
import net.torbevan.ExceptionHandler
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.api.AppApiManager
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.messaging.AppMessenger
import net.torbevan.apps.locatenow.messaging.toEntity
import net.torbevan.apps.locatenow.messaging.toTrackingRequest
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.Repeater
import net.torbevan.bricks.SafeHandler
import net.torbevan.bricks.ValueUpdateIndicator
import net.torbevan.data.Repo
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.User
import net.torbevan.entities.base.Client
import net.torbevan.messaging.BaseMessenger
import net.torbevan.messaging.dfmp.Dfmp
import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.messaging.dfmp.data.ContactRequestResponseMsg
import net.torbevan.messaging.dfmp.data.LocTelemetryMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg
import net.torbevan.messaging.toEntity
import net.torbevan.utils.BatteryUtils
import net.torbevan.utils.Logger
import java.util.Locale

/**
 * Construction runs init() from the trailing init block; if no user is logged in at that point,
 * the lateinit members stay unset until an enter method retries through checkInit.
 */
class LiveManager(
    private val context: Context,
    private val config: AppConfigManager,
    private val repo: AppRepo,
    private val apiManager: AppApiManager,
    private val locationManager: LocationManager
) {

    companion object {

        const val TAG_WAKELOCK_POWER = "LiveManager:powerWakelock"
        const val THREAD_NAME = "LiveManager:thread"

        const val MODE_OFFLINE = 1
        const val MODE_FOREGROUND = 25
        const val MODE_TRACKED = 20
        const val MODE_SHOT = 11

        const val CONNSTATE_IDLE = 0
        const val CONNSTATE_CONNECTING = 1
        const val CONNSTATE_CONNECTED = 2
        const val CONNSTATE_FAILED = 3
        const val CONNSTATE_DROPPED = 4

        private val MODES_TELEMETRY_LIVE = listOf(MODE_TRACKED, MODE_FOREGROUND)

        /**
         * Foreground may always start; shot and tracked are refused while invisibility mode is on;
         * any other value, including MODE_OFFLINE, gives false.
         */
        fun canStart(repo: AppRepo, targetMode: Int): Boolean {
            return when (targetMode) {

                MODE_FOREGROUND -> true

                MODE_SHOT, MODE_TRACKED -> !repo.invisibilityMode

                else -> false
            }
        }
    }

    /**
     * Reads the lateinit messenger, so it only works once init() has completed with a logged-in
     * user.
     */
    fun isConnected() = messenger.isConnected()

    interface Listener {

        fun onConnectionStateChange(state: Int)
        fun onModeChange(mode: Int)
    }

    private lateinit var powerLock: PowerManager.WakeLock
    private lateinit var powerLockCheckRepeater: Repeater
    private lateinit var msgProtocol: Dfmp
    lateinit var messenger: AppMessenger<DfmpMsg>

    /**
     * Mode values are only ever compared for equality, never ordered. Every assignment, even of
     * the same value, restarts the mode timer used by checkQuitTrackedRepeaterCode.
     */
    var mode: Int = MODE_OFFLINE
        private set(value) {
            field = value
            modeStartTimestamp = System.currentTimeMillis()
        }
    private var modeStartTimestamp: Long = 0

    var connectionState: Int = CONNSTATE_IDLE
        /**
         * Each change is logged as the readable connection state.
         */
        internal set(value) {
            field = value
            Logger.log(getReadableConnectionState(), context, "LiveManager::connectionState")
        }

    private lateinit var thread: HandlerThread
    private lateinit var handler: SafeHandler

    fun init() {

        // Returning here leaves the thread, messenger and repeaters uninitialized; checkInit
        // retries init on the next enter call.
        if (!repo.isLoggedIn()) {
            Logger.log( "Not logged in. LiveManager requires a logged-in client.",
                context, "LiveManager::init", error = true )
            return
        }

        // The thread's looper is passed to the handler, the messenger, every repeater and location
        // tracking, so all their callbacks run serially on this one thread.
        thread = HandlerThread(THREAD_NAME)
        thread.start()

        handler = SafeHandler(thread.looper)

        handler.postSafely {
            // The default uncaught exception handler is JVM-wide, so it applies to every thread
            // and not only this one.
            Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler(context))
        }

        val pwrManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running while the screen is off, so repeaters and
        // messaging keep running.
        powerLock = pwrManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            TAG_WAKELOCK_POWER
        )

        powerLockCheckRepeater = Repeater(
            thread.looper,
            period = 2*1000,
            startNow = false,
            instantExecution = false,
            code = ::powerLockCheckRepeaterCode
        )

        // The login check above is what makes repo.user non-null here.
        msgProtocol = Dfmp(repo.user!!)

        // The URL config value must be a String and the keep-alive timeout a Number, or these
        // casts throw.
        messenger = AppMessenger(
            serverUrl=config.getValue(AppConfigManager.URL_MESSAGING) as String,
            protocol=msgProtocol,
            looper = thread.looper,
            keepAliveTimeout = (config.getValue(AppConfigManager.TIMEOUT_MESSAGING_KEEPALIVE) as Number).toInt()
        )
        messenger.dispatcher.addListener(messengerListener)

        // liveTelemetryPeriod and trackingRequestsPeriod are declared later in the class; they are
        // already set here only because init() runs from the last init block.
        liveTelemetryRepeater = Repeater(
            thread.looper,
            period = liveTelemetryPeriod,
            startNow = false,
            instantExecution = true,
            code = ::liveTelemetryRepeaterCode
        )

        checkQuitTrackedRepeater = Repeater(
            thread.looper,
            period = 1*1000,
            startNow = false,
            instantExecution = false,
            code = ::checkQuitTrackedRepeaterCode
        )

        trackingRequestsRepeater = Repeater(
            thread.looper,
            period = this.trackingRequestsPeriod,
            startNow = false,
            instantExecution = true,
            code = ::trackingRequestsRepeaterCode
        )

        repo.userDispatcher.addListener(repoUserListener)
        repo.contactsDispatcher.addListener(repoContactsListener)
        repo.modeDispatcher.addListener(repoModeListener)

        // Sets the initial mode without logging it or notifying listeners, and starts the mode
        // timer.
        mode = MODE_OFFLINE
    }

    private fun checkInit() {
        if (!this::thread.isInitialized) {
            init()
        }
    }

    /**
     * Stops and purges every repeater, then the messenger, then detaches the repo listeners and
     * releases the wake lock, and finally quits the thread so tasks already queued can still run.
     */
    fun purge() {

        stopReconnecting()
        stopLiveTelemetrySending()
        stopSendingTrackingRequests()
        powerLockCheckRepeater.purge()
        reconnectionRepeater?.purge()
        liveTelemetryRepeater.purge()
        checkQuitTrackedRepeater.purge()
        trackingRequestsRepeater.purge()

        messenger.purge()

        repo.userDispatcher.removeListener(repoUserListener)
        repo.contactsDispatcher.removeListener(repoContactsListener)
        repo.modeDispatcher.removeListener(repoModeListener)

        if (powerLock.isHeld) powerLock.release()

        if (thread.isAlive) {

            thread.quitSafely()
        }
    }

    // ---------------------------- MESSAGING ----------------------------------------------------

    private val messengerListener = object : BaseMessenger.Listener<DfmpMsg> {

        override fun onReady() {
            // What follows depends on the mode current at the time the connection becomes ready;
            // offline does nothing.
            connectionState = CONNSTATE_CONNECTED

            when (mode) {
                MODE_SHOT -> proceedConnectedForShot()
                MODE_TRACKED -> proceedConnectedForTracked()
                MODE_FOREGROUND -> proceedConnectedForForeground()
            }
            // Listeners hear about the connected state only after the mode-specific setup has run.
            dispatcher.dispatch { it.onConnectionStateChange(connectionState) }
        }
        override fun onConnectionFail() {
            connectionState = CONNSTATE_FAILED
            dispatcher.dispatch { it.onConnectionStateChange(connectionState) }
            // No telemetry was started yet for a failed attempt, so only the reconnect decision is
            // needed.
            startReconnectingOrGoOffline()
        }
        override fun onConnectionDrop() {
            connectionState = CONNSTATE_DROPPED
            // Telemetry and tracking requests stop on a drop; they restart in proceedConnectedFor*
            // once onReady fires again.
            stopLiveTelemetrySending()
            stopSendingTrackingRequests()
            dispatcher.dispatch { it.onConnectionStateChange(connectionState) }
            startReconnectingOrGoOffline()
        }
        override fun onMessage(msg: DfmpMsg) {
            // Every incoming message takes the wake lock; powerLockCheckRepeaterCode later
            // releases it if the mode has become offline.
            enablePowerLock()
            processIncomingMsg(msg)
        }
    }

    val dispatcher = Dispatcher<Listener>()

    // .................................. HANDLE EVENTS ......................................//

    private fun isThreadReady(): Boolean = thread.isAlive && thread.looper != null

    private fun isInvisible() = repo.invisibilityMode

    private lateinit var checkQuitTrackedRepeater: Repeater

    /**
     * Starting the check repeater each time lets it release the lock once the mode is offline.
     */
    internal fun enablePowerLock() {
        if (!powerLock.isHeld) {
            powerLock.acquire()
            Logger.log("done", context, "LiveManager::enablePowerLock")
        }

        powerLockCheckRepeater.start()
    }

    private fun disablePowerLock() {

        if (powerLock.isHeld) {
            powerLock.release()
            Logger.log("done", context, "LiveManager::disablePowerLock")
        }

        powerLockCheckRepeater.stop()
    }

    internal fun goOffline() {

        // Repeated calls are no-ops, so listeners get only one offline notification.
        if (mode == MODE_OFFLINE) return

        mode = MODE_OFFLINE
        logMode()


        stopReconnecting()
        stopLiveTelemetrySending()
        stopSendingTrackingRequests()

        // Disconnecting after the repeaters stop keeps a reconnection attempt from reopening the
        // connection.
        messenger.disconnect()

        dispatchMode()
    }

    private fun goShot() {

        // Re-entering shot while invisible ends the session instead of leaving shot running.
        if (isInvisible() && mode == MODE_SHOT) {
            Logger.unexpected("invisibility mode, quitting", context, "LiveManager::goShot")
            goOffline()
            return
        }

        if (mode == MODE_SHOT) return

        mode = MODE_SHOT
        logMode()

        enablePowerLock()

        // When not connected, the shot work waits for onReady, which calls
        // proceedConnectedForShot.
        if (messenger.isConnected()) {
            proceedConnectedForShot()
        }
        else {
            connectMessenger()
        }

        // Listeners learn of the new mode at once, before any connection completes.
        dispatchMode()
    }
    /**
     * One shot: track location every second for the configured minimum-location timeout, then send
     * the last known fix once and go offline 2 seconds later.
     */
    internal fun proceedConnectedForShot() {

        // After purge the thread is no longer alive, and starting tracking on its looper would
        // fail.
        if (!isThreadReady()) {
            Logger.unexpected("thread is not ready", context,"LiveManager::proceedConnectedForShot")
            return
        }

        locationManager.startLocationTracking(
            period =1*1000,
            looper = thread.looper
        )

        handler.postDelayedSafely({

            // If the mode changed during the wait, tracking now belongs to the new mode and must
            // not be stopped here.
            if (mode != MODE_SHOT) return@postDelayedSafely

            locationManager.stopLocationTracking()

            // A null last location sends nothing, but the offline step below still follows.
            locationManager.requestLastLocation { lastLoc ->
                if (lastLoc != null) messenger.sendAny(generateTelemetryMsg(lastLoc))
            }

            // The 2-second delay leaves time to send the telemetry before goOffline disconnects;
            // it is skipped if another mode was entered meanwhile.
            handler.postDelayedSafely({
                if (mode == MODE_SHOT) {
                    Logger.log("quitting shot", context,"LiveManager::proceedConnectedForShot")
                    goOffline()
                }
            }, 2*1000)

        }, (config.getValue(AppConfigManager.TIMEOUT_MIN_LOCATION) as Number).toLong())
    }
    private fun goTracked() {

        if (isInvisible() && mode == MODE_TRACKED) {
            Logger.unexpected("invisibility mode, quitting", context,"LiveManager::goTracked")
            goOffline()
            return
        }

        if (mode == MODE_TRACKED) return

        mode = MODE_TRACKED
        logMode()

        enablePowerLock()

        // Tracking requests belong only to foreground, so they stop when foreground falls back to
        // tracked.
        stopSendingTrackingRequests()

        // The check repeater ends tracked mode once no contact is tracking this user and the
        // minimum time has passed.
        checkQuitTrackedRepeater.start()

        if (messenger.isConnected()) {

            proceedConnectedForTracked()
        }
        else {

            connectMessenger()
        }

        dispatchMode()
    }

    /**
     * In tracked mode this client only receives contacts' telemetry and, unless invisible, sends
     * its own live telemetry; it sends no tracking requests.
     */
    internal fun proceedConnectedForTracked() {

        subscribeToContacts()
        maybeStartLiveTelemetrySending()
    }

    private fun goForeground() {

        if (mode == MODE_FOREGROUND) return

        mode = MODE_FOREGROUND
        logMode()

        enablePowerLock()

        if (messenger.isConnected()) {

            proceedConnectedForForeground()
        }
        else {

            connectMessenger()
        }

        dispatchMode()
    }
    /**
     * Foreground subscribes to contacts, sends one push request through the API for every contact,
     * then sends direct requests to each trackable contact every period, and also sends its own
     * live telemetry.
     */
    internal fun proceedConnectedForForeground() {
        subscribeToContacts()
        sendTrackingRequestPush()
        startSendingTrackingRequests()
        maybeStartLiveTelemetrySending()
    }

    private fun maybeStartLiveTelemetrySending() {
        // Shot is not in the live list, since it sends a single fix from proceedConnectedForShot
        // instead.
        if (mode in MODES_TELEMETRY_LIVE
            && !isInvisible()
            && isConnected())
        {
            startLiveTelemetrySending()
        }
    }

    fun enterShot() {

        checkInit()

        if (!repo.isLoggedIn()) {
            Logger.log("not logged in", context, "LiveManager::enterShot", error = true)
            return
        }

        // Shot never overrides foreground or tracked, which already send telemetry.
        if (mode == MODE_FOREGROUND || mode == MODE_TRACKED) return

        goShot()
    }
    fun enterTracked() {

        checkInit()

        if (!repo.isLoggedIn()) {
            Logger.log("not logged in", context,"LiveManager::enterTracked", error = true)
            return
        }

        // Tracked is not entered from foreground here; quitForeground does that.
        if (mode == MODE_FOREGROUND || mode == MODE_TRACKED) return

        goTracked()
    }
    fun enterForeground() {

        checkInit()

        if (!repo.isLoggedIn()) {
            Logger.log("not logged in", context,"LiveManager::enterForeground", error = true)
            return
        }

        // No invisibility check here, matching canStart, which always allows foreground.
        goForeground()
    }
    fun quitForeground() {

        // Foreground falls back to tracked only if a contact is still tracking this user,
        // invisibility is off and the connection is up; otherwise the session ends.
        if (repo.contactsAreTracking() && !isInvisible() && isConnected()) {
            goTracked()
        }
        else {
            Logger.log("quitting live foreground", context, "LiveManager::quitForeground")
            goOffline()
        }
    }

    // --------------------------------- MESSAGING -----------------------------------------------

    private fun connectMessenger(forced: Boolean = false) {

        if (!repo.isLoggedIn()) {
            Logger.unexpected("not logged in", context, "LiveManager::connectMessenger")
            return
        }

        // A forced call drops a live connection so new credentials take effect; a normal call
        // returns if already connected.
        if (forced) {
            messenger.disconnect()
        }
        else if (messenger.isConnected()) {
            return
        }

        // Reconnection stops before each attempt, including attempts made by the reconnection
        // repeater, so a repeater is discarded on its first run and a new one is made only on the
        // next fail or drop.
        stopReconnecting()

        // Credentials are set on every attempt so a refreshed token is used.
        messenger.setLoginCredentials(repo.user!!, repo.userToken)

        connectionState = CONNSTATE_CONNECTING

        messenger.connect()
    }

    private var reconnectionRepeater: Repeater? = null
    internal fun startReconnectingOrGoOffline() {

        // After purge the thread is gone and no repeater may be built on its looper.
        if (!isThreadReady()) return

        if (isConnected()) stopReconnecting()
        else {

            // Offline and shot do not reconnect: shot is a one-off send, so a lost connection ends
            // it.
            if (mode == MODE_OFFLINE || mode == MODE_SHOT) {
                Logger.log("cancelling reconnection, going offline", context, "LiveManager::startReconnectingOrGoOffline")
                goOffline()
            }
            else {

                // Purging the previous repeater first keeps only one reconnection repeater alive,
                // scheduled every 5 seconds.
                reconnectionRepeater?.purge()
                reconnectionRepeater = Repeater(
                    thread.looper,
                    5*1000,
                    startNow = true,
                    instantExecution = false
                ) {
                    connectMessenger()
                }
            }
        }
    }

    private fun stopReconnecting() {

        // Purge then null, so the null-safe calls elsewhere treat the repeater as absent.
        reconnectionRepeater?.purge()
        reconnectionRepeater = null
    }

    // .................................. CONTACTS ...........................................//

    private val repoUserListener = object : Repo.UserListener {
        override fun onUserUpdate(user: User) {}
        override fun onUserTokenUpdate(token: String) {
            // The protocol's sender is updated before the forced reconnect so outgoing messages
            // carry the current user.
            repo.user?.let { msgProtocol.sender = it }
            connectMessenger(forced = true)
        }
        override fun onUserCleared() {}
    }

    private val repoContactsListener = object: AppRepo.ContactsListener {
        override fun onContactsUpdate(contacts: Contacts) {
            // Clearing first drops subscriptions for contacts that were removed before subscribing
            // to the current trackables.
            subscribeToContacts(clear=true)
        }
        override fun onLiveContactRequest(contactRequest: ContactRequest) {}
    }

    private fun generateTrackingRequest(receiver: Client? = null): DfmpMsg {
        // Without a receiver, the message is sent to no one in particular and serves as the push
        // payload.
        return DfmpMsg(
            Types.TRACKING_REQUEST,
            repo.syncedTime
        ).apply { if (receiver != null) this.receiver = receiver }
    }

    /**
     * Read once at construction; later config changes do not alter the repeater period.
     */
    private val trackingRequestsPeriod: Long = (config.getValue(AppConfigManager.PERIOD_TRACKING_REQ) as Number).toLong()
    private lateinit var trackingRequestsRepeater: Repeater

    private fun subscribeToContacts(clear: Boolean = false) {

        // getContacts answers through a callback, so the thread may have been purged by the time
        // it runs.
        repo.getContacts { contacts ->

            if (!isThreadReady()) {
                Logger.unexpected("thread is not ready", context, "LiveManager::subscribeToContacts")
                return@getContacts
            }

            if (clear) messenger.unsubscribeFromAllSenders()

            messenger.subscribeToSenders(
                contacts.trackables.map { it.asClient() },
                AppMessenger.SCOPE_TELEMETRY
            )
        }
    }
    private fun sendTrackingRequestPush() {
        // encode must return a value, or the non-null assertion throws; this push goes through the
        // API, not the messenger.
        apiManager.sendPushMsgToContacts(msgProtocol.encode(generateTrackingRequest())!!, highPriority = true)
    }
    private fun startSendingTrackingRequests() {
        if (!repo.isLoggedIn()) {
            Logger.log("not logged in", context,"LiveManager::startSendingTrackingRequests")
            return
        }

        trackingRequestsRepeater.start()
    }
    internal fun stopSendingTrackingRequests() {
        trackingRequestsRepeater.stop()
    }

    // --------------------------------- MESSAGES -----------------------------------------------

    internal fun processIncomingMsg(msg: DfmpMsg) {

        // Messages without a sender are dropped, since every case below needs it or acts on a
        // contact.
        val sender = msg.sender ?: return

        when (msg.type) {

            Types.LOC_TELEMETRY -> {
                // Each message type is cast to its concrete class, so the type code and the class
                // must match.
                repo.setTelemetry(sender.clientType, sender.id, (msg as LocTelemetryMsg).toEntity())
            }

            Types.TRACKING_REQUEST -> {
                Logger.log("Types.TRACKING_REQUEST", context,"LiveManager::processIncomingMsg")
                // justReceived marks the request as new as it is stored.
                repo.setLastTrackingRequest(msg.toTrackingRequest(), justReceived = true)
            }

            Types.CONTACT_REQUEST -> {
                repo.addLiveIncomingContactRequest((msg as ContactRequestMsg).toEntity())
            }
            Types.CONTACT_REQUEST_RESPONSE -> {

                // Only an explicit true accept refreshes contacts; false or null does not, but
                // outgoing requests are refreshed in every case.
                if ((msg as ContactRequestResponseMsg).accept == true) {
                    repo.invalidateContacts()
                }
                repo.invalidateOutgoingContactRequests()
            }
            Types.CONTACT_REVOCATION -> {
                repo.invalidateContacts()
            }
        }
    }

    // --------------------------------- LOCATION (TELEMETRY) ------------------------------------

    private val liveTelemetryPeriod: Long = (config.getValue(AppConfigManager.PERIOD_TELEMETRY_LIVE) as Number).toLong()

    /**
     * Location updates mark the indicator, and the repeater sends the latest fix at most once per
     * liveTelemetryPeriod.
     */
    private fun startLiveTelemetrySending() {

        if (repo.isLoggedIn() && !isInvisible()) {

            if (!isThreadReady()) {
                Logger.unexpected("thread is not ready", context,"LiveManager::startLiveTelemetrySending")
                return
            }

            startLocationTracking()
            locationManager.locationUpdateIndicators.add(locationUpdateIndicator)

            liveTelemetryRepeater.start()
        }
    }

    private fun startLocationTracking() {
        locationManager.startLocationTracking(
            period =liveTelemetryPeriod,
            looper = thread.looper
        )
    }
    internal fun stopLiveTelemetrySending() {

        // Stopping tracking here also ends tracking started for shot, since both use the same
        // location manager.
        liveTelemetryRepeater.stop()
        locationManager.locationUpdateIndicators.remove(locationUpdateIndicator)
        locationManager.stopLocationTracking()
    }

    // ...................... INDICATORS ......................................................//

    private val locationUpdateIndicator = ValueUpdateIndicator<Location>()

    // ...................... REPEATERS .......................................................//

    private lateinit var liveTelemetryRepeater: Repeater

    // ---------------------------- INTERNAL -----------------------------------------------------

    internal fun generateTelemetryMsg(loc: Location): DfmpMsg {
        // Battery level is scaled by 100 and truncated, so a level of 0.537 becomes 53; a null
        // level stays null.
        return LocTelemetryMsg(
            time = repo.syncedTime,
            latitude = loc.latitude,
            longitude = loc.longitude,
            altitude = loc.altitude,
            accuracy = loc.accuracy,
            bearing = loc.bearing,
            speed = LocationManager.getSpeedIfAccurate(loc),
            batteryLevel = BatteryUtils.getLevel(context)?.let { (it * 100).toInt() },
            batteryCharging = BatteryUtils.getChargingState(context)
        )
    }

    // ------------------------------ REPEATER CODES ----------------------------------------------

    private fun powerLockCheckRepeaterCode() {
        // Once the lock is released elsewhere, the check stops itself.
        if (!powerLock.isHeld) {
            powerLockCheckRepeater.stop()
            return
        }

        // The lock is only released while offline; any active mode keeps it held.
        if (mode != MODE_TRACKED && mode != MODE_FOREGROUND && mode != MODE_SHOT) {
            disablePowerLock()
        }
    }

    private fun liveTelemetryRepeaterCode() {

        // Skipped rather than stopped while disconnected, so sending resumes by itself after
        // reconnection.
        if (!isConnected()) return

        if (!locationManager.tracking) {
            // Restarts tracking if something else, such as the shot timeout, stopped it.
            startLocationTracking()
        }

        // Without a new fix since the last send nothing is sent, so the same location is never
        // sent twice.
        if (!locationUpdateIndicator.updated) return

        locationUpdateIndicator.consume()?.also { loc ->

            messenger.sendAny(generateTelemetryMsg(loc))
        }
    }

    private fun checkQuitTrackedRepeaterCode() {

        // The repeater stops itself once tracked mode has ended by other means.
        if (mode != MODE_TRACKED) {
            checkQuitTrackedRepeater.stop()
            return
        }

        // While any contact is tracking this user, tracked mode stays no matter how long it has
        // run.
        if (repo.contactsAreTracking()) return

        // With a 30000 ms timeout and tracked mode entered 12000 ms ago, 12000 < 30000 and the
        // check waits; from 30000 ms on it goes offline.
        if (getCurrentModeDuration() >= (config.getValue(AppConfigManager.TIMEOUT_MIN_LOCATION) as Number).toLong()) {
            checkQuitTrackedRepeater.stop()
            Logger.log("quitting tracked mode", context, "LiveManager::checkQuitTrackedRepeaterCode")
            goOffline()
        }
    }

    private fun trackingRequestsRepeaterCode() {
        repo.getContacts { contacts ->
            for (client in contacts.trackables) {
                // Each trackable contact gets its own addressed request each period, in addition
                // to the single push sent on entering foreground.
                messenger.sendAny(generateTrackingRequest(client.asClient()))
            }
        }
    }

    // ---------------------------- MISC ---------------------------------------------------------

    private fun getCurrentModeDuration(): Long = System.currentTimeMillis() - modeStartTimestamp

    // ------------------------------- READABILITY -----------------------------------------------

    private fun getReadableConnectionState(): String = when (connectionState) {
        CONNSTATE_CONNECTING -> context.getString(R.string.connection_state_connecting)
        CONNSTATE_CONNECTED -> context.getString(R.string.connection_state_connected)
        // Failed and dropped are shown as idle; any unknown state gives an empty string.
        CONNSTATE_IDLE, CONNSTATE_FAILED, CONNSTATE_DROPPED -> context.getString(R.string.connection_state_idle)

        else -> ""
    }

    /**
     * Only the connected state differs by invisibility; the others use getReadableConnectionState.
     */
    fun getReadableState(): String {

        return if (connectionState == CONNSTATE_CONNECTED && !isInvisible())
            context.getString(R.string.connection_state_connected)
        else if (connectionState == CONNSTATE_CONNECTED && isInvisible())
            context.getString(R.string.state_connected_invisible)
        else
            getReadableConnectionState()
    }

    // ------------------------------ MODE ------------------------------------------------------

    private fun dispatchMode() {
        // Listeners receive the mode current at dispatch time.
        dispatcher.dispatch { it.onModeChange(mode) }
    }

    // ------------------------------ LOGGING ---------------------------------------------------

    private fun logMode() {
        // Unknown mode values log as "n/a"; the upper-casing follows the device's default locale.
        val modeStr = when (mode) {
            MODE_OFFLINE -> "offline"
            MODE_SHOT -> "shot"
            MODE_TRACKED -> "tracked"
            MODE_FOREGROUND -> "foreground"
            else -> "n/a"
        }.uppercase(Locale.getDefault())
        Logger.log(modeStr, context, "LiveManager::mode")
    }

    // ------------------------------- PRIVATE ACTION --------------------------------------------

    private val repoModeListener = object : AppRepo.ModeListener {

        // Turning invisibility on stops telemetry at once; turning it off restarts it only if the
        // mode and connection allow.
        override fun onInvisibilityModeUpdate(invisibilityMode: Boolean) {
            if (invisibilityMode) stopLiveTelemetrySending()
            else {
                maybeStartLiveTelemetrySending()
            }
        }
    }

    // runs after all property initializers, since init() relies on them
    init {
        init()
    }
}
