/*
 * Stores the user, user token and FCM token in SharedPreferences. A User is split into separate
 * fields, each under a key built by prefsKey. Loads read the preferences synchronously and call
 * the callback before returning. Keys not listed here, TIME_SYNC_TIME among them, are ignored on
 * save and load as null.
 */
package net.torbevan.data

import android.content.Context
import net.torbevan.data.base.BaseSharedPrefsPersister
import net.torbevan.entities.User

open class SharedPrefsPersister(context: Context, name: String)
  : BaseSharedPrefsPersister(context, name) {
  companion object {
    // TODO Prefs keys
    // General Prefs
    private val PKEY_FCM_TOKEN = BaseSharedPrefsPersister.prefsKey(PersisterKeys.FCM_TOKEN)

    private val PKEY_USER_ID = BaseSharedPrefsPersister.prefsKey(PersisterKeys.USER, "id")
    private val PKEY_USER_USERNAME = BaseSharedPrefsPersister.prefsKey(PersisterKeys.USER, "username")
    private val PKEY_USER_DISPLAYNAME = BaseSharedPrefsPersister.prefsKey(PersisterKeys.USER, "display_name")
    private val PKEY_USER_EMAIL = BaseSharedPrefsPersister.prefsKey(PersisterKeys.USER, "email")
    private val PKEY_USER_PIC = BaseSharedPrefsPersister.prefsKey(PersisterKeys.USER, "pic")
    private val PKEY_USER_TOKEN = BaseSharedPrefsPersister.prefsKey(PersisterKeys.USER_TOKEN)
  }

  override fun save(key: String, value: Any?) {
    when (key) {
      // A null or non-User value reaches saveUser as null, which overwrites the stored fields.
      PersisterKeys.USER -> saveUser(value as? User)
      PersisterKeys.FCM_TOKEN -> withEditor { putString(PKEY_FCM_TOKEN, value as? String) }
      PersisterKeys.USER_TOKEN -> withEditor { putString(PKEY_USER_TOKEN, value as? String) }
    }
  }

  override fun <R> load(key: String, callback: (R?) -> Unit) {
    val ret: R? = when (key) {
      // loadUser always returns a User object, with id 0 when nothing was saved, so this never
      // gives null for a User result.
      PersisterKeys.USER -> loadUser() as? R
      // A missing token loads as an empty string, not null.
      PersisterKeys.FCM_TOKEN -> sharedPrefs.getString(PKEY_FCM_TOKEN, "") as? R
      PersisterKeys.USER_TOKEN -> sharedPrefs.getString(PKEY_USER_TOKEN, "") as? R
      else -> null
    }
    callback(ret)
  }

  private fun saveUser(user: User?) {
    withEditor {
      // A null user is stored with id 0, which Repo.isLoggedIn rejects.
      putLong(PKEY_USER_ID, user?.id ?: 0L)
      putString(PKEY_USER_USERNAME, user?.username)
      putString(PKEY_USER_DISPLAYNAME, user?.displayName)
      putString(PKEY_USER_EMAIL, user?.email)
      putString(PKEY_USER_PIC, user?.pic)
    }
  }

  private fun loadUser(): User {
    val user = User()
    user.id = sharedPrefs.getLong(PKEY_USER_ID, 0L)
    user.username = sharedPrefs.getString(PKEY_USER_USERNAME, "")
    user.displayName = sharedPrefs.getString(PKEY_USER_DISPLAYNAME, "")
    user.email = sharedPrefs.getString(PKEY_USER_EMAIL, "")
    // Unlike the other text fields, a missing picture loads as null.
    user.pic = sharedPrefs.getString(PKEY_USER_PIC, null)
    return user
  }
}
