/*
 * Holds a device and its telemetry read from one Room query row, with each entity's columns mapped
 * flat by Room's @Embedded.
 */
package net.torbevan.apps.locatenow.data.db.entities.relations

import androidx.room.Embedded
import net.torbevan.apps.locatenow.data.db.entities.DeviceTelemetryDbEntity
import net.torbevan.apps.locatenow.data.db.entities.TrackableDeviceDbEntity

data class TrackableDeviceAndTelemetry(
    @Embedded val device: TrackableDeviceDbEntity,
    @Embedded val telemetry: DeviceTelemetryDbEntity
)
