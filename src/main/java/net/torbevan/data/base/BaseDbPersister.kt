/*
 * Keeps arbitrary values as Gson JSON rows in a Room database, one row per string key. Subclasses
 * supply the database class and a map from each key to the class its JSON is read back into.
 * Database work runs in IO-dispatcher coroutines, and load answers through a callback on the main
 * context.
 */
package net.torbevan.data.base

import android.content.Context

import androidx.room.Room

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.torbevan.data.base.db.PersisterDb
import net.torbevan.data.base.db.entities.GeneralDbEntity
import net.torbevan.utils.ConcurrentUtils

abstract class BaseDbPersister<DbType: PersisterDb>(protected val appContext: Context) :
    IPersister {

    protected abstract val dbClass: Class<DbType>

    /**
     * Built on first use; save and load first reach it inside scope coroutines, so the build
     * happens off the main thread.
     */
    protected val db by lazy {
        createDb()
    }

    internal val generalDao by lazy { db.getGeneralDao() }

    protected val scope by lazy {
        CoroutineScope(Dispatchers.IO)
    }

    private fun createDb(): DbType {
        return Room.databaseBuilder(
            appContext,
            dbClass,
            PersisterDb.DB_NAME
        ).build()
    }

    protected abstract val deserializationMap: Map<String, Class<*>>

    protected val gson by lazy {
        Gson()
    }

    /**
     * Returns before the write finishes, so a load started right after it may not see the new
     * value.
     */
    override fun save(key: String, value: Any?) {
        scope.launch {
            val json = gson.toJson(value)
            val entity = GeneralDbEntity(
                key,
                json
            )
            generalDao.setGeneral(entity)
        }
    }

    override fun <R> load(key: String, callback: (R?) -> Unit) {
        scope.launch {
            val record = generalDao.getGeneral(key)
            if (record == null) {
                ConcurrentUtils.withMainContext {
                    callback(null)
                }
                return@launch
            }

            // A stored row whose key has no entry in this map still yields null.
            val recordType = deserializationMap[key] ?: run {
                ConcurrentUtils.withMainContext {
                    callback(null)
                }
                return@launch
            }

            val typedResult: R? = gson.fromJson<R>(record.json, recordType)
            ConcurrentUtils.withMainContext {
                callback(typedResult)
            }
        }
    }

}
