/*
 * Shared string keys under which values are saved and loaded.
 */
package net.torbevan.data

open class PersisterKeys {
  companion object {
    const val USER = "user"
    const val USER_TOKEN = "user_token"
    const val TIME_SYNC_TIME = "time_sync_time"
    const val FCM_TOKEN = "fcm_token"
  }
}
