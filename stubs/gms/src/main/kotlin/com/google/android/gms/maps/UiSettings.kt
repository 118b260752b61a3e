// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (play-services-maps cannot run here): stores the settings; there are no map buttons to show.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
}
