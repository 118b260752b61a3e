/*
 * Pairs a user with their telemetry from one Room query row, with both entities' columns read flat
 * through @Embedded.
 */
package net.torbevan.apps.locatenow.data.db.entities.relations

import androidx.room.Embedded
import net.torbevan.apps.locatenow.data.db.entities.TrackableUserDbEntity
import net.torbevan.apps.locatenow.data.db.entities.UserTelemetryDbEntity

data class TrackableUserAndTelemetry(
    @Embedded val user: TrackableUserDbEntity,
    @Embedded val telemetry: UserTelemetryDbEntity
)
