package net.torbevan.apps.locatenow.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import net.torbevan.apps.locatenow.App
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.managers.LiveManager
import net.torbevan.apps.locatenow.screens.ContainerActivity
import net.torbevan.apps.locatenow.services.base.BaseService
import net.torbevan.utils.Logger
import net.torbevan.utils.formatUsername
import net.torbevan.utils.SystemUtils

/**
 * An Android Service that runs [LiveManager].
 *
 * Can be started with a target mode, in which case it runs as a foreground service.
 *
 * Can be bound; the binding intent may request the foreground mode.
 */
class LiveService : BaseService() {

    /**
     * Stays null until readyDispatcher fires in onCreate; the liveManager getter throws if read
     * before then.
     */
    private var liveManagerOrNull: LiveManager? = null
    val liveManager: LiveManager
        get() = liveManagerOrNull ?: throw UninitializedPropertyAccessException("liveManager")

    private var isBound = false

    private val liveManagerListener = object : LiveManager.Listener {
        override fun onConnectionStateChange(newState: Int) {
            refreshNotification()
        }

        override fun onModeChange(newMode: Int) {
            // Offline: the service is no longer needed
            if (newMode == LiveManager.MODE_OFFLINE) {
                closeNotification()
                // Passing true also removes the foreground notification.
                stopForeground(true)
                stopSelf()
            } else
                refreshNotification()
        }
    }

    private val serviceBinder = ServiceBinder()
    inner class ServiceBinder : Binder() {
        val service: LiveService
            get() = this@LiveService
    }

    /**
     * Called only once in the service's LifeCycle, at the creation.
     */
    override fun onCreate() {
        super.onCreate()
        // running lives in the companion object, so it can be read without binding. It is true
        // from onCreate until onDestroy.
        running = true
        creationTimestamp = System.currentTimeMillis()

        Logger.log(context = this, methodName = "LiveService::onCreate")

        app.readyDispatcher.addListener {
            liveManagerOrNull = LiveManager(this, app.config, app.repo,
                app.apiManager, app.locationManager).apply {
                // The listener runs on the UI thread, so notification refreshes happen there.
                dispatcher.addListenerOnUiThread(liveManagerListener)
            }
        }
    }

    /**
     * Called only once in the service's LifeCycle, at the destruction.
     */
    override fun onDestroy() {
        running = false
        liveManager.purge()
        closeNotification()

        Logger.log(context = this, methodName = "LiveService::onDestroy")
        super.onDestroy()
    }

    /**
     * Called when the service is started.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Building the notification reads liveManager, so startForeground waits until ready.
        // Callers use startForegroundService, which requires startForeground to be called.
        app.readyDispatcher.addListener {
            startForeground(App.NOTIFID_LIVE, buildForegroundNotification())
        }

        // A missing extra yields -1 and a null intent yields null. Neither matches a mode, so the
        // mode is left unchanged.
        applyTargetMode(intent?.getIntExtra(EXTRA_MODE, -1))

        // The system recreates the service after killing it and calls this again with a null
        // intent.
        return START_STICKY
    }

    /**
     * Called when at least one [ServiceConnection] is bound to this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        onBound(intent)

        return serviceBinder
    }

    override fun onRebind(intent: Intent?) {
        onBound(intent)
    }

    private fun onBound(intent: Intent?) {
        isBound = true

        applyTargetMode(intent?.getIntExtra(EXTRA_MODE, -1))
    }

    /**
     * Called when all service connections have been dropped.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isBound = false
        // When the last client unbinds, the foreground mode is left.
        liveManager.quitForeground()

        // Returning true makes later binds go through onRebind, which applies the requested mode
        // again.
        return true
    }



    private fun applyTargetMode(targetMode: Int?) {
        // Deferred so liveManager exists when the mode is applied.
        app.readyDispatcher.addListener {
            when (targetMode) {
                LiveManager.MODE_TRACKED -> liveManager.enterTracked()
                LiveManager.MODE_SHOT -> liveManager.enterShot()
                LiveManager.MODE_FOREGROUND -> liveManager.enterForeground()
            }
        }
    }

    private fun buildForegroundNotification(): Notification {

        val pendingIntent = PendingIntent.getActivity(this, 0,
            Intent(this, ContainerActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            , 0)

        // The readable state with its first letter upper-cased becomes the main notification line.
        val contentText = liveManager.getReadableState().capitalize()

        val contentSubtext = app.repo.user?.username?.formatUsername()

        val builder = NotificationCompat.Builder(this, App.NOTIFCHANNEL_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setSmallIcon(R.drawable.ic_logo)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimaryBg))
            .setShowWhen(false)
            .setWhen(0)
            .setContentIntent(pendingIntent)

        // Below Nougat the app name is the title and the state is the text; later, the state
        // itself is the title.
        if (!SystemUtils.atLeastNougat()) {
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(contentText)
                    .setSubText(contentSubtext)
        }
        else
            builder.setContentTitle(contentText)
                .setSubText(contentSubtext)

        return builder.build()
    }

    private fun refreshNotification() {
        NotificationManagerCompat.from(this).notify(
            App.NOTIFID_LIVE,
            buildForegroundNotification())
    }

    private fun closeNotification() {
        // Same id as startForeground, so refresh and cancel act on the foreground notification.
        NotificationManagerCompat.from(this).cancel(App.NOTIFID_LIVE)
    }



    companion object {

        private const val EXTRA_MODE = "mode"

        /**
         * Creates the intent to bind to the [LiveService] with; it requests
         * the foreground mode if [switchToLiveForeground] is set.
         */
        fun getBindingIntent(context: Context, switchToLiveForeground: Boolean = true): Intent =
            Intent(context, LiveService::class.java).apply {
                if (switchToLiveForeground)
                    // Without the flag, binding leaves the current mode unchanged.
                    putExtra(EXTRA_MODE, LiveManager.MODE_FOREGROUND)
            }

        /**
         * Creates the intent to start the [LiveService] with, carrying the target mode.
         */
        private fun getStartingIntent(context: Context, targetMode: Int? = null): Intent =
            Intent(context, LiveService::class.java).apply {
                putExtra(EXTRA_MODE, targetMode)
            }

        private var creationTimestamp: Long? = null

        /**
         * Starts the service as a foreground service, requesting [targetMode].
         */
        fun start(context: Context, targetMode: Int? = null) {
            // This uses startForegroundService on Oreo and later and startService below; either
            // way onStartCommand calls startForeground.
            ContextCompat.startForegroundService(context,
                getStartingIntent(context, targetMode))
        }

        var running = false
            private set

    }

}
