// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (play-services-maps cannot run here): the four corners of the map view and their bounds.
package com.google.android.gms.maps.model

class VisibleRegion(
    @JvmField val nearLeft: LatLng,
    @JvmField val nearRight: LatLng,
    @JvmField val farLeft: LatLng,
    @JvmField val farRight: LatLng,
    @JvmField val latLngBounds: LatLngBounds
)
