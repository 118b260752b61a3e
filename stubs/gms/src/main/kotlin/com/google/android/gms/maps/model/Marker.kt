// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps cannot run here): a marker kept by its GoogleMap until removed. Equality is identity, as markers are map keys.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = requireNotNull(options.position) { "marker position must be set" }
    var title: String? = options.title
    var snippet: String? = options.snippet
    var icon: BitmapDescriptor? = options.icon
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set
    var zIndex = 0f
    var isVisible = true

    /** Info windows are not drawn here, so none is ever shown. */
    val isInfoWindowShown: Boolean
        get() = false

    fun setIcon(icon: BitmapDescriptor?) {
        this.icon = icon
    }

    fun setAnchor(u: Float, v: Float) {
        anchorU = u
        anchorV = v
    }

    fun showInfoWindow() {}

    fun remove() = map.removeMarker(this)
}
