package net.torbevan.apps.locatenow.entities.base

import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.entities.base.DisplayableClient

/**
 * Implementers carry telemetry for the client identified by clientId.
 */
interface ITelemetryClient {
    fun asClient(): DisplayableClient
    var telemetry: Telemetry?
    val clientId: Long
}
