// Stand-in for Google Play services' com.google.android.gms.location.LocationResult (play-services-location cannot run here): the locations of one update, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
