/*
 * Room row for the general table, mapping a unique string key to JSON text.
 */
package net.torbevan.data.base.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = GeneralDbEntity.TABLE_NAME)
class GeneralDbEntity (
    @PrimaryKey
    val key: String,
    val json: String
) {
    companion object {
        const val TABLE_NAME = "general"
    }
}
