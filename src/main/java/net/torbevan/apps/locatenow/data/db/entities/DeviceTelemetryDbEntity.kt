package net.torbevan.apps.locatenow.data.db.entities

import net.torbevan.apps.locatenow.data.db.entities.sub.TelemetryDbSubentity

/**
 * Attaches one telemetry record to a device through deviceId.
 */
class DeviceTelemetryDbEntity(var deviceId: Long, val telemetrySubentity: TelemetryDbSubentity) {
    companion object {
        const val TABLE_NAME = "device_telemetry"
    }
}
