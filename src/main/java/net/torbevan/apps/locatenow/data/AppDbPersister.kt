/*
 * Persists app settings and data, sending contacts and tracked-client telemetry to the Room DAO
 * and every other key to the base persister. Database work runs in coroutines launched on `scope`,
 * so a save returns before the write finishes. Contacts loads read on `scope` and hand the result
 * back on the main context. The deserialization map tells the base class which type each app key
 * is restored as.
 */
package net.torbevan.apps.locatenow.data

import android.content.Context

import com.google.android.gms.maps.model.CameraPosition

import kotlinx.coroutines.launch

import net.torbevan.apps.locatenow.data.db.AppDb
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.TrackingRequest
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.data.DbPersister
import net.torbevan.data.constants.ClientTypes
import net.torbevan.utils.ConcurrentUtils

class AppDbPersister(appContext: Context): DbPersister<AppDb>(appContext) {
    override val dbClass: Class<AppDb> = AppDb::class.java

    /**
     * Base entries are added first, so an app key equal to a base key replaces the base type.
     */
    override val deserializationMap: Map<String, Class<*>> = mutableMapOf<String, Class<*>>().apply {
        putAll(super.deserializationMap)
        put(AppPersisterKeys.MAP_CAMERA_POSITION, CameraPosition::class.java)
        put(AppPersisterKeys.MAP_TYPE, Int::class.java)
        put(AppPersisterKeys.TRACKING_REQ_LAST, TrackingRequest::class.java)
        put(AppPersisterKeys.CONTACTS_TIMESTAMP, Long::class.java)
        put(AppPersisterKeys.MODE_INVISIBLE, Boolean::class.java)
    }

    override fun save(key: String, value: Any?) {
        when(key) {
            AppPersisterKeys.CONTACTS -> {
                // Anything that is not a Contacts becomes null here, and a null value deletes the
                // stored contacts.
                saveContacts(value as? Contacts)
            }
            AppPersisterKeys.TRACKABLE_TELEMETRY -> {
                // A value that is not an ITelemetryClient becomes null and nothing is saved.
                saveTrackableTelemetry(value as? ITelemetryClient)
            }
            else -> {
                super.save(key, value)
            }
        }
    }

    override fun <R> load(key: String, callback: (R?) -> Unit) {
        when(key) {
            AppPersisterKeys.CONTACTS -> {
                // Because of type erasure this cast only checks that the callback is a
                // one-argument function, not its parameter type.
                val cb = callback as? ((Contacts?) -> Unit)

                if(cb != null) {
                    loadContacts(cb)
                }
            }
            else -> {
                super.load(key, callback)
            }
        }
    }

    private fun saveContacts(contacts: Contacts?) {
        val dao = db.getDao()

        scope.launch {
            // Add latest contacts or delete when null.
            if(contacts == null) {
                dao.deleteContacts()
            } else {
                dao.replaceContacts(contacts)
            }
        }

        // Written right after launching, without waiting, so the timestamp can be stored before
        // the DB write completes, and it is updated on deletion too.
        save(AppPersisterKeys.CONTACTS_TIMESTAMP, System.currentTimeMillis())
    }

    private fun loadContacts(callback: (Contacts?) -> Unit) {
        val dao = db.getDao()

        scope.launch {
            // Load contacts from local DB.
            val contacts: Contacts? = dao.getContacts()

            // Switches back to the main context so the callback may touch UI state.
            ConcurrentUtils.withMainContext {
                // Inform caller.
                callback.invoke(contacts)
            }
        }
    }

    private fun saveTrackableTelemetry(client: ITelemetryClient?) {
        if(client != null) {
            val clientId = client.clientId
            // Missing telemetry is stored as an empty Telemetry, overwriting the row with defaults
            // rather than skipping the update.
            val telemetry = client.telemetry ?: Telemetry()
            val dao = db.getDao()

            scope.launch {
                // Client types other than USER and DEVICE fall through and write nothing.
                when(client.asClient().clientType) {
                    ClientTypes.USER -> {
                        // Update client's telemetry in database.
                        dao.updateUserTelemetry(clientId, telemetry)
                    }
                    ClientTypes.DEVICE -> {
                        // Update client's telemetry in database.
                        dao.updateDeviceTelemetry(clientId, telemetry)
                    }
                }
            }
        }
    }
}
