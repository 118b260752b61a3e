/*
 * Pairs a set of mock contacts with lists of optional telemetry changes, which give latitude,
 * longitude and speed offsets and an accuracy value.
 */
package net.torbevan.apps.locatenow.mockers

import net.torbevan.apps.locatenow.entities.Contacts

data class ContactMockData(
    var contacts: Contacts,
    var telemetryDynamics: List<List<TelemetryChange?>>,
) {

    data class TelemetryChange(
        val latOffset: Double? = null,
        val lonOffset: Double? = null,
        val accuracy: Float? = null,
        val speedOffset: Float? = null,
    )
}
