/*
 * A Device that also holds optional last-known telemetry, with the device id serving as its
 * telemetry client id.
 */
package net.torbevan.apps.locatenow.entities

import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.entities.Device
import net.torbevan.entities.base.DisplayableClient

open class AppDevice : Device(), ITelemetryClient {
    override var telemetry: Telemetry? = null

    override val clientId: Long
        get() = id

    override fun asClient(): DisplayableClient = this
}
