/*
 * Adapts a telemetry client to the clustering library's ClusterItem, placing it at its telemetry
 * coordinates with an empty title and snippet.
 */
package net.torbevan.apps.locatenow.managers.map

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient

class TelemetryClientClusterItem(val client: ITelemetryClient) : ClusterItem {

    override fun getTitle(): String { return "" }
    override fun getSnippet(): String { return "" }

    override fun getPosition(): LatLng? {
        val telemetry: Telemetry? = client.telemetry
        // Null when there is no telemetry or its coordinates are empty; otherwise latitude and
        // longitude are unwrapped with !!.
        return if (telemetry != null && !telemetry.locCoordsEmpty())
            LatLng(telemetry.latitude!!, telemetry.longitude!!) else null
    }
}
