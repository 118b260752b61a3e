/*
 * Declares which classes the database persister uses for the user, user token and FCM token keys,
 * and which database class it opens.
 */
package net.torbevan.data

import android.content.Context
import net.torbevan.data.base.BaseDbPersister
import net.torbevan.data.base.db.PersisterDb
import net.torbevan.entities.User

open class DbPersister<DbType : PersisterDb>(appContext: Context) : BaseDbPersister<DbType>(appContext) {
  /**
   * The time sync key is not in this map.
   */
  override val deserializationMap: Map<String, Class<*>> = mapOf(
    PersisterKeys.USER to User::class.java,
    PersisterKeys.USER_TOKEN to String::class.java,
    PersisterKeys.FCM_TOKEN to String::class.java,
  )

  override val dbClass = PersisterDb::class.java as Class<DbType>
}
