/*
 * Sets up the application's managers and reports readiness through a dispatcher of pendings. In
 * onCreate, config, location, permission and persister objects are built at once. The API manager
 * and repo are built only after config signals ready, because the API URL comes from config. Four
 * pendings are registered at construction: config setup, repo readiness, the maintenance check and
 * the version check. Each one is closed with finishPending when its step completes. The
 * maintenance and version pendings stay open while maintenance is on or the minimum version is too
 * high, unless ignoreVersion is called.
 */
package net.torbevan.apps.locatenow

import android.app.NotificationManager
import net.torbevan.BaseApp
import net.torbevan.apps.locatenow.api.AppApiManager
import net.torbevan.apps.locatenow.data.AppDbPersister
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.managers.LocationManager
import net.torbevan.apps.locatenow.managers.PermissionManager
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.PendingsDispatcher
import net.torbevan.data.base.IPersister
import net.torbevan.utils.Logger
import net.torbevan.utils.NotificationUtils
import net.torbevan.utils.SystemUtils

class App : BaseApp() {

    val readyDispatcher = PendingsDispatcher()
    /**
     * These ids are taken when the object is constructed, before onCreate, so each step must
     * finish exactly its own id.
     */
    private val configRelatedPendingId = readyDispatcher.addPending()
    private val repoPendingId = readyDispatcher.addPending()
    private val maintenanceCheckPendingId = readyDispatcher.addPending()
    private val versionCheckPendingId = readyDispatcher.addPending()

    lateinit var config: AppConfigManager
        private set
    lateinit var apiManager: AppApiManager
        private set
    lateinit var repo: AppRepo
        private set
    lateinit var persister: IPersister
        private set
    lateinit var permissionManager: PermissionManager
        private set
    lateinit var locationManager: LocationManager
        private set

    /**
     * Activities between onStart and onStop, so one stopping after another started leaves the
     * app in the foreground.
     */
    internal var startedActivities = 0
    val isActivityInForeground get() = startedActivities > 0
    /**
     * Only ignoreVersion sets this, so callers can tell an accepted outdated version from a
     * passing check.
     */
    var versionIgnored = false
        private set

    override fun onCreate() {
        super.onCreate()


        // Registered before any setup starts, so no pending can finish before this listener
        // exists.
        readyDispatcher.addListener {
            // logs to inform about app status and flow
            Logger.log("app initialized", applicationContext, "App::onCreate")
        }
        enableExceptionHandler()
        initSharedDispatchers()
        initNotificationChannels()
        config = AppConfigManager()
        locationManager = LocationManager(applicationContext)
        permissionManager = PermissionManager()
        persister = AppDbPersister(applicationContext)
        // apiManager and repo are lateinit and assigned only inside this listener, so reading them
        // before config is ready throws UninitializedPropertyAccessException.
        config.readyDispatcher.addListener {
            // Both checks read service params from config, so they can only run once config is
            // ready.
            checkMaintenance()
            checkVersion()
            val url = config.getValue(AppConfigManager.URL_API) as String
            apiManager = AppApiManager(url, applicationContext)
            repo = AppRepo(applicationContext, persister, apiManager, config).also {
                // The repo pending closes on the repo's own readiness, which may come after the
                // config pending closes below.
                it.readyDispatcher.addListener { readyDispatcher.finishPending(repoPendingId) }
            }
            readyDispatcher.finishPending(configRelatedPendingId)
        }
    }

    internal fun checkMaintenance() {
        // A true maintenance flag leaves this pending open, which holds back app readiness.
        if (!(config.getServiceParam(AppConfigManager.MAINTENANCE) as Boolean))
            readyDispatcher.finishPending(maintenanceCheckPendingId)
    }

    internal fun checkVersion() {
        val minVersion = (config.getServiceParam(AppConfigManager.VERSION_CODE_MIN_ANDROID) as Number).toInt()
        // For example, minVersion 10 finishes the pending, while 11 leaves it open until
        // ignoreVersion is called.
        if (10 >= minVersion)
            readyDispatcher.finishPending(versionCheckPendingId)
    }

    fun ignoreVersion() {
        versionIgnored = true
        // Closes the same pending that checkVersion would have closed.
        readyDispatcher.finishPending(versionCheckPendingId)
    }

    private fun initNotificationChannels() {
        // Earlier versions have no notification channels, so nothing is set up there.
        if (!SystemUtils.atLeastOreo()) return // API >= 26
        NotificationUtils.initChannel(this, NOTIFCHANNEL_SERVICE,
                getString(R.string.notifchannel_service_name),
                NotificationManager.IMPORTANCE_LOW) {
            // The badge is turned off for this low-importance service channel.
            channel ->
            channel.setShowBadge(false)
        }
    }

    private fun initSharedDispatchers() {
        // The dispatcher is stored under ContactActionsListener's class name only if that key is
        // absent, so an existing dispatcher keeps its listeners.
        Dispatcher<Any>().let {
            val newId = ContactActionsListener::class.java.name
            if (!sharedDispatchers.containsKey(newId)) sharedDispatchers[newId] = it
        }
    }


    companion object {
        const val NOTIFID_CONTACT_REQUEST = 8192
        const val NOTIFID_LIVE = 20480

        /**
         * Channel id that initNotificationChannels passes to initChannel.
         */
        const val NOTIFCHANNEL_SERVICE = "service"

        const val JOBID_RARE_TELEMETRY = 10
        const val JOBID_LOG_SENDER = 90
        // use Logger.log instead
        @Deprecated("use Logger.log instead") const val LOG_TAG = ">>"
    }
}
