package net.torbevan.apps.locatenow.entities

import net.torbevan.apps.locatenow.entities.base.ITelemetryClient

/**
 * The user's contacts: trackables (users and devices whose telemetry we see) and trackers (users
 * who see ours).
 */
class Contacts {
    var trackableUsers: List<AppUser> = emptyList()
    var trackableDevices: List<AppDevice> = emptyList()
    var trackerUsers: List<AppUser> = emptyList()

    /** Users first, then devices. */
    val trackables: List<ITelemetryClient>
        get() = trackableUsers + trackableDevices

    val trackers: List<AppUser>
        get() = trackerUsers

    fun clear() {
        trackableUsers = emptyList()
        trackableDevices = emptyList()
        trackerUsers = emptyList()
    }

    /**
     * Takes over the lists of other. A trackable of other without telemetry gets the telemetry
     * held here for the same id.
     */
    fun update(other: Contacts) {
        keepTelemetry(other.trackableUsers, trackableUsers)
        keepTelemetry(other.trackableDevices, trackableDevices)

        trackableUsers = other.trackableUsers
        trackableDevices = other.trackableDevices
        trackerUsers = other.trackerUsers
    }

    private fun keepTelemetry(newClients: List<ITelemetryClient>, oldClients: List<ITelemetryClient>) {
        newClients.forEach { client ->
            if (client.telemetry == null) {
                client.telemetry = oldClients.find { it.clientId == client.clientId }?.telemetry
            }
        }
    }

    fun trackableUserExists(id: Long): Boolean = trackableUsers.any { it.id == id }

    fun trackableDeviceExists(id: Long): Boolean = trackableDevices.any { it.id == id }

    fun trackerUserExists(id: Long): Boolean = trackerUsers.any { it.id == id }

    /** Sets the telemetry of the trackable user with this id and returns it, or null if none. */
    fun applyUserTelemetry(id: Long, telemetry: Telemetry): ITelemetryClient? =
        trackableUsers.find { it.id == id }?.also { it.telemetry = telemetry }

    fun applyDeviceTelemetry(id: Long, telemetry: Telemetry): ITelemetryClient? =
        trackableDevices.find { it.id == id }?.also { it.telemetry = telemetry }
}
