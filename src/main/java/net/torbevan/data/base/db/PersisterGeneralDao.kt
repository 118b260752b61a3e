/*
 * Reads and writes key-to-JSON rows of the general table as suspend calls, and writing an existing
 * key replaces its row.
 */
package net.torbevan.data.base.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import net.torbevan.data.base.db.entities.GeneralDbEntity

@Dao
interface PersisterGeneralDao {
    /**
     * Returns null when no row matches, and the backticks make SQLite read key as a column name.
     */
    @Query("SELECT * from ${GeneralDbEntity.TABLE_NAME} where `key` = :key")
    suspend fun getGeneral(key: String): GeneralDbEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setGeneral(entry: GeneralDbEntity)
}
