/*
 * Declares the Room database schema: the shared GeneralDbEntity table plus the app's tables for
 * trackable users and devices, tracker users, and user and device telemetry. Because the schema is
 * at version 1 with export off, any change to these entities needs a version bump with a migration
 * or a destructive rebuild.
 */
package net.torbevan.apps.locatenow.data.db

import androidx.room.Database
import net.torbevan.apps.locatenow.data.db.entities.DeviceTelemetryDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackableDeviceDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackableUserDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackerUserDbEntity
import net.torbevan.apps.locatenow.data.db.entities.UserTelemetryDbEntity
import net.torbevan.data.base.db.PersisterDb
import net.torbevan.data.base.db.entities.GeneralDbEntity

/**
 * Subclasses supply the single data access object through getDao().
 */
@Database(
    entities = [
        GeneralDbEntity::class,
        TrackableUserDbEntity::class,
        TrackableDeviceDbEntity::class,
        TrackerUserDbEntity::class,
        UserTelemetryDbEntity::class,
        DeviceTelemetryDbEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDb : PersisterDb() {
    abstract fun getDao(): AppDao
}
