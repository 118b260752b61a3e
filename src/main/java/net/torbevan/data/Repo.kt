/*
 * Keeps the current user, auth token and server clock offset, backed by an IPersister.
 * Construction first loads the saved user, token and last sync time. Once all three loads finish,
 * the restored auth is pushed into ApiManager. It then subscribes to ApiManager login and logout
 * events, which update the fields, persist them and notify UserListeners. Reading syncedTime
 * re-fetches the server time whenever the last sync is older than twelve hours.
 */
package net.torbevan.data

import net.torbevan.api.ApiManager
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.PendingsDispatcher
import net.torbevan.data.base.IPersister
import net.torbevan.data.constants.ClientTypes
import net.torbevan.entities.User
import net.torbevan.utils.Logger

open class Repo(val persister: IPersister, val apiManager: ApiManager) {
  companion object {
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private const val TIMEOUT_TIMEOFFSET_VALID = 12L * 60L * 60L * 1000L // 12 hours
  }

  interface UserListener {
    fun onUserUpdate(user: User)
    fun onUserTokenUpdate(token: String)
    fun onUserCleared()
  }

  private val authApiListener = object : ApiManager.AuthListener {
    override fun onUserLoggedIn(user: User, token: String) {
      // The qualifier is needed because the `user` parameter shadows the property.
      this@Repo.user = user
      userToken = token
      persister.save(PersisterKeys.USER, user)
      persister.save(PersisterKeys.USER_TOKEN, token)

      // Each listener gets the user update before the token update.
      userDispatcher.dispatch { it.onUserUpdate(user); it.onUserTokenUpdate(token) }
    }

    override fun onUserLoggedOut() {
      user = null
      // An empty token makes isLoggedIn return false.
      userToken = ""
      persister.save(PersisterKeys.USER, null)
      persister.save(PersisterKeys.USER_TOKEN, "")

      userDispatcher.dispatch { it.onUserCleared() }
    }
  }

  val readyDispatcher = PendingsDispatcher()
  val userDispatcher = Dispatcher<UserListener>()
  private var timeOffset: Long = 0L
  var user: User? = null
    protected set
  var userToken: String = ""
    protected set
  private var timeSyncTime: Long = 0L

  /**
   * Runs after the dispatchers exist, so restorePersisted can use readyDispatcher. syncTime here
   * also stamps and saves a fresh sync time at once.
   */
  init {
    restorePersisted()
    apiManager.authDispatcher.addListener(authApiListener)
    syncTime()
  }

  /* General info */
  val syncedTime: Long get() {
    // The value returned below uses whatever offset is set when it runs.
    if (timeSyncRequired()) {
      syncTime()
    }
    return System.currentTimeMillis() + timeOffset
  }

  /* TIME OFFSET STUFF */
  private fun setTimeOffset(value: Long) {
    timeOffset = value
    updateTimeSyncTime()
  }

  /* PERSIST */
  private fun restorePersisted() {
    // All three pendings are taken before any load starts, since a persister such as
    // SharedPrefsPersister runs its load callback immediately.
    val userPendingId = readyDispatcher.addPending()
    val userTokenPendingId = readyDispatcher.addPending()
    val timeSyncTimePendingId = readyDispatcher.addPending()

    readyDispatcher.addListener {
      applyAuthParamsToApi()
    }

    persister.load(PersisterKeys.USER) { user: User? ->
      this.user = user
      readyDispatcher.finishPending(userPendingId)
    }

    persister.load(PersisterKeys.USER_TOKEN) { userToken: String? ->
      this.userToken = userToken ?: ""
      readyDispatcher.finishPending(userTokenPendingId)
    }

    persister.load(PersisterKeys.TIME_SYNC_TIME) { timeSyncTime: Long? ->
      this.timeSyncTime = timeSyncTime ?: 0L
      readyDispatcher.finishPending(timeSyncTimePendingId)
    }
  }

  /* AUTH */
  private fun applyAuthParamsToApi() {
    // With no restored user, the client type falls back to ClientTypes.USER.
    apiManager.restoreAuthParams(user?.clientType ?: ClientTypes.USER, userToken)
  }

  fun isLoggedIn(): Boolean {
    // A User loaded with id 0, as SharedPrefsPersister gives when nothing was saved, counts as
    // logged out.
    return userToken.isNotBlank() && user != null && user!!.id > 0
  }

  /* Notifications */
  open fun getFcmToken(callback: (String?) -> Unit) = persister.load(PersisterKeys.FCM_TOKEN, callback)

  open fun setFcmToken(token: String) = persister.save(PersisterKeys.FCM_TOKEN, token)

  /* TIME OFFSET STUFF */
  // onComplete will be called if time was actually obtained and offset set
  private fun syncTime(onComplete: (() -> Unit)? = null) {
    // The timestamp is set before the request, so a failed request also postpones the next sync by
    // twelve hours.
    updateTimeSyncTime()
    val localReqTime = System.currentTimeMillis()
    apiManager.getTime({ time: Long? ->
      if (time != null) {
        val localResTime = System.currentTimeMillis()
        // This is half the round trip, taken as the time the reply needed to arrive.
        val localReceiveTime = (localResTime - localReqTime) / 2
        // The server time is in seconds. Example: the request goes at 1000 ms and the reply
        // arrives at 1200 ms, so the half trip is 100 ms. A server time of 5 s gives an offset of
        // 5000 − 1100 = 3900 ms.
        setTimeOffset(time * 1000 - (localReqTime + localReceiveTime))
        Logger.log("timeOffset = $timeOffset", null, "AppRepo::syncTime")
        onComplete?.invoke()
      } else {
        // On failure, syncedTime falls back to the plain local clock.
        setTimeOffset(0L)
      }
    })
  }

  private fun timeSyncRequired(): Boolean {
    // A sync time of 0, meaning never synced, always qualifies.
    return timeSyncTime < System.currentTimeMillis() - TIMEOUT_TIMEOFFSET_VALID
  }

  private fun updateTimeSyncTime() {
    timeSyncTime = System.currentTimeMillis()
    persister.save(PersisterKeys.TIME_SYNC_TIME, timeSyncTime)
  }
}
