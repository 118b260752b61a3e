package net.torbevan.apps.locatenow.data.db.entities

import net.torbevan.apps.locatenow.data.db.entities.sub.TelemetryDbSubentity

/**
 * Attaches one telemetry record to a user through userId.
 */
class UserTelemetryDbEntity(var userId: Long, val telemetrySubentity: TelemetryDbSubentity) {
    companion object {
        const val TABLE_NAME = "user_telemetry"
    }
}
