/*
 * Creates a notification channel on Android O and later, and lets the caller adjust the channel
 * before it is registered with the NotificationManager.
 */
package net.torbevan.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationUtils {
    companion object {
        fun initChannel(context: Context, channelId: String, name: String, importance: Int = NotificationManager.IMPORTANCE_DEFAULT, adjuster: ((NotificationChannel) -> Unit)? = null) {
            // NotificationChannel exists only from API 26, so older versions return without doing
            // anything.
            if (!SystemUtils.atLeastOreo()) return

            val channel = NotificationChannel(channelId, name, importance)
            // The adjuster runs before registration, so its changes are part of the channel when
            // it is created.
            adjuster?.invoke(channel)

            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifManager.createNotificationChannel(channel)
        }
    }
}
