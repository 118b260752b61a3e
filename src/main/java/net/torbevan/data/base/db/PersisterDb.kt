/*
 * Declares a Room database at schema version 1 whose single table holds GeneralDbEntity rows,
 * reached through the DAO from getGeneralDao.
 */
package net.torbevan.data.base.db

import androidx.room.Database
import androidx.room.RoomDatabase
import net.torbevan.data.base.db.entities.GeneralDbEntity

@Database(
    entities = [
        GeneralDbEntity::class
    ],
    version = 1
)
    abstract class PersisterDb: RoomDatabase() {
    abstract fun getGeneralDao(): PersisterGeneralDao

    companion object {
        const val DB_NAME = "persister"
    }
}
