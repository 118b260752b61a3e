/*
 * Receives Firebase Cloud Messaging events and acts on them only after the app's ready dispatcher
 * fires and a user is logged in. A new token is sent to the API. An incoming push has its payload
 * Base64-decoded and handed to Dfmp, built from the stored user. The decoded message is then
 * routed by type. A tracking request is saved and may start LiveService in tracked mode. A contact
 * request addressed to the current user raises a notification, but only while no activity is in
 * the foreground.
 */
package net.torbevan.apps.locatenow.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.torbevan.apps.locatenow.App
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.messaging.toTrackingRequest
import net.torbevan.apps.locatenow.managers.LiveManager
import net.torbevan.apps.locatenow.screens.ContainerActivity
import net.torbevan.entities.User
import net.torbevan.messaging.toEntity
import net.torbevan.messaging.dfmp.Dfmp
import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg
import net.torbevan.utils.Logger
import net.torbevan.utils.formatUsername
import net.torbevan.utils.SystemUtils

/**
 * [FirebaseMessagingService] implementation tailored to LocateNow needs.
 */
class FirebaseService : FirebaseMessagingService() {



    companion object {

        /**
         * Data key whose value is Base64-decoded and passed to Dfmp; a push without it decodes an
         * empty string.
         */
        const val FCM_KEY_PAYLOAD = "payload"

    }



    /**
     * The cast throws ClassCastException if the application object is not an App.
     */
    private val app: App
            get() = application as App



    override fun onNewToken(token: String) {

        super.onNewToken(token)

        // The token is forwarded only once the app is ready, and it is dropped if no user is
        // logged in at that point.
        app.readyDispatcher.addListener {
            if (app.repo.isLoggedIn())
                app.apiManager.setFcmToken(token)
        }

    }

    override fun onMessageReceived(msg: RemoteMessage) {

        super.onMessageReceived(msg)

        // A push can start the process, so the stored user is read once the app is ready.
        app.readyDispatcher.addListener {
            if (!app.repo.isLoggedIn()) return@addListener
            val dfmp = Dfmp(app.repo.user!!)
            // A null result from decode means the push is silently ignored.
            dfmp.decode(Base64.decode(msg.data[FCM_KEY_PAYLOAD] ?: "", Base64.DEFAULT))?.let {
                processIncomingMsg(it)
            }
        }

    }

    private fun processIncomingMsg(msg: DfmpMsg) {
        // Types other than the two below fall through the when and are ignored.
        when (msg.type) {

            // tracking request
            Types.TRACKING_REQUEST -> {
                Logger.log("Types.TRACKING_REQUEST", this, "FirebaseService::processIncomingMsg")

                // This is a second ready listener nested inside the first, so the login state is
                // checked again before the request is stored.
                app.readyDispatcher.addListener {
                    val repo = app.repo

                    if (!repo.isLoggedIn())
                        return@addListener

                    val trackingRequest = msg.toTrackingRequest()
                    // The request is saved before the canStart check, so it is kept even when the
                    // service is not started.
                    repo.setLastTrackingRequest(trackingRequest, true)

                    if (!LiveManager.canStart(repo, LiveManager.MODE_TRACKED)) {
                        Logger.log("service doesn't have to be started, quitting",
                            this, "FirebaseService::processIncomingMsg")
                        return@addListener
                    }

                    // Starts LiveService as a foreground service, which then switches LiveManager
                    // into tracked mode.
                    LiveService.start(this, LiveManager.MODE_TRACKED)
                }
            }

            // contact request
            Types.CONTACT_REQUEST -> {
                app.readyDispatcher.addListener {
                    if (!app.repo.isLoggedIn())
                        return@addListener

                    // A message typed CONTACT_REQUEST that is not a ContactRequestMsg is dropped.
                    val requestMsg = msg as? ContactRequestMsg ?: return@addListener
                    val contactRequest = requestMsg.toEntity()
                    // The request is shown only if it is addressed to the stored user and has a
                    // sender. A null receiver id passes this check when the stored user's id is
                    // also null.
                    if (requestMsg.receiver?.id != app.repo.user?.id || contactRequest.sender == null)
                        return@addListener

                    // While an activity is visible, no notification is posted.
                    if (app.isActivityInForeground)
                        return@addListener

                    // A fixed id, so a newer contact request replaces one still on screen.
                    NotificationManagerCompat.from(this).notify(
                        App.NOTIFID_CONTACT_REQUEST,
                        buildContactRequestNotification(contactRequest.sender!!))
                }
            }
        }
    }

    private fun buildContactRequestNotification(sender: User): Notification {

        // Tapping the notification opens ContainerActivity in a fresh task that replaces any
        // existing one.
        val pendingIntent = PendingIntent.getActivity(this, 0,
            Intent(this, ContainerActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        ,0)

        // A blank or null display name becomes the placeholder string. For example, "Ana" yields
        // "Ana " followed by the incoming-request suffix.
        val contentText = (if (sender.displayName.isNullOrBlank())
            getString(R.string.contactrequest_incoming_user_noname) else sender.displayName) +
                " " + getString(R.string.contactrequest_incoming_user)

        @Suppress("UNUSED_VARIABLE")
        val contentSubtext = sender.username?.formatUsername()

        // Auto-cancel removes the notification once it is tapped.
        val builder = NotificationCompat.Builder(
            this, App.NOTIFCHANNEL_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setSmallIcon(R.drawable.ic_logo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimaryBg))
            .setShowWhen(true)
            .setContentIntent(pendingIntent)

        // Below Nougat the title is the app name; on Nougat and later no title is set.
        if (!SystemUtils.atLeastNougat())
            builder.setContentTitle(getString(R.string.app_name))

        return builder.build()
    }

}
