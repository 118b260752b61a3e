/*
 * Stores the user's contacts with Room in three contact tables (trackable users, trackable
 * devices, tracker users) and keeps one telemetry row per trackable in two more tables.
 * replaceContacts empties only the contact tables before inserting the new lists. It then adds
 * telemetry rows only where none exist, so a contact refresh keeps each trackable's last-known
 * telemetry. getContacts inner-joins each trackable with its telemetry row, so a trackable is
 * listed only once it has that row. The update methods overwrite a single telemetry row.
 */
package net.torbevan.apps.locatenow.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import net.torbevan.apps.locatenow.data.db.entities.DeviceTelemetryDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackableDeviceDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackableUserDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackerUserDbEntity
import net.torbevan.apps.locatenow.data.db.entities.UserTelemetryDbEntity
import net.torbevan.apps.locatenow.data.db.entities.relations.TrackableDeviceAndTelemetry
import net.torbevan.apps.locatenow.data.db.entities.relations.TrackableUserAndTelemetry
import net.torbevan.apps.locatenow.data.toAppDevice
import net.torbevan.apps.locatenow.data.toAppUser
import net.torbevan.apps.locatenow.data.toDeviceTelemetryDbEntity
import net.torbevan.apps.locatenow.data.toTrackableDeviceDbEntity
import net.torbevan.apps.locatenow.data.toTrackableUserDbEntity
import net.torbevan.apps.locatenow.data.toTrackerUserDbEntity
import net.torbevan.apps.locatenow.data.toUserTelemetryDbEntity
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry

/**
 * Contacts are stored in three tables; every trackable has one telemetry row, which a contacts
 * replacement keeps and a telemetry update replaces.
 */
@Dao
abstract class AppDao {

    /**
     * With REPLACE, a user whose key is already stored overwrites that row, and of duplicates
     * within one list the last one wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTrackableUsers(users: List<TrackableUserDbEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTrackableDevices(devices: List<TrackableDeviceDbEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTrackerUsers(users: List<TrackerUserDbEntity>)

    /**
     * With IGNORE, a stored telemetry row is kept and a row is added only for a key not yet
     * present.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertUserTelemetryIfAbsent(telemetry: List<UserTelemetryDbEntity>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertDeviceTelemetryIfAbsent(telemetry: List<DeviceTelemetryDbEntity>)

    /**
     * REPLACE swaps out the whole stored row, so fields are not merged with the old values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun setUserTelemetry(telemetry: UserTelemetryDbEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun setDeviceTelemetry(telemetry: DeviceTelemetryDbEntity)

    /**
     * Only the contact tables are emptied by the delete queries; nothing here deletes telemetry
     * rows.
     */
    @Query("DELETE FROM ${TrackableUserDbEntity.TABLE_NAME}")
    abstract suspend fun deleteTrackableUsers()

    @Query("DELETE FROM ${TrackableDeviceDbEntity.TABLE_NAME}")
    abstract suspend fun deleteTrackableDevices()

    @Query("DELETE FROM ${TrackerUserDbEntity.TABLE_NAME}")
    abstract suspend fun deleteTrackerUsers()

    /**
     * The INNER JOIN drops any trackable user without a matching telemetry row, which is why
     * replaceContacts gives every trackable one.
     */
    @Query("SELECT * FROM ${TrackableUserDbEntity.TABLE_NAME} INNER JOIN ${UserTelemetryDbEntity.TABLE_NAME}" +
            " ON userId = telemetry_user_id ORDER BY id")
    abstract suspend fun getTrackableUsers(): List<TrackableUserAndTelemetry>

    @Query("SELECT * FROM ${TrackableDeviceDbEntity.TABLE_NAME} INNER JOIN ${DeviceTelemetryDbEntity.TABLE_NAME}" +
            " ON deviceId = telemetry_device_id ORDER BY id")
    abstract suspend fun getTrackableDevices(): List<TrackableDeviceAndTelemetry>

    @Query("SELECT * FROM ${TrackerUserDbEntity.TABLE_NAME} ORDER BY id")
    abstract suspend fun getTrackerUsers(): List<TrackerUserDbEntity>

    /**
     * As one transaction, the three tables are emptied together or not at all.
     */
    @Transaction
    open suspend fun deleteContacts() {
        deleteTrackableUsers()
        deleteTrackableDevices()
        deleteTrackerUsers()
    }

    /**
     * Deleting first makes contacts missing from the new list disappear. Example: user 5 is stored
     * with latitude 1.0 and arrives again with null telemetry, so the empty Telemetry() insert is
     * ignored and latitude 1.0 stays; new user 7 gets an empty row. Telemetry that arrives here
     * for an already stored id is ignored as well; only the update methods change it.
     */
    @Transaction
    open suspend fun replaceContacts(contacts: Contacts) {
        deleteContacts()
        insertTrackableUsers(contacts.trackableUsers.map { it.toTrackableUserDbEntity() })
        insertTrackableDevices(contacts.trackableDevices.map { it.toTrackableDeviceDbEntity() })
        insertTrackerUsers(contacts.trackerUsers.map { it.toTrackerUserDbEntity() })
        insertUserTelemetryIfAbsent(contacts.trackableUsers.map { (it.telemetry ?: Telemetry()).toUserTelemetryDbEntity(it.id) })
        insertDeviceTelemetryIfAbsent(contacts.trackableDevices.map { (it.telemetry ?: Telemetry()).toDeviceTelemetryDbEntity(it.id) })
    }

    /**
     * Never null: with nothing stored, the contacts are empty.
     */
    @Transaction
    open suspend fun getContacts(): Contacts {
        // The transaction makes the three reads see the same state of the database.
        return Contacts().apply {
            trackableUsers = getTrackableUsers().map { it.toAppUser() }
            trackableDevices = getTrackableDevices().map { it.toAppDevice() }
            trackerUsers = getTrackerUsers().map { it.toAppUser() }
        }
    }

    /**
     * The given telemetry replaces the stored row as a whole, so its null fields overwrite known
     * ones.
     */
    suspend fun updateUserTelemetry(clientId: Long, telemetry: Telemetry) {
        setUserTelemetry(telemetry.toUserTelemetryDbEntity(clientId))
    }

    suspend fun updateDeviceTelemetry(clientId: Long, telemetry: Telemetry) {
        setDeviceTelemetry(telemetry.toDeviceTelemetryDbEntity(clientId))
    }
}
