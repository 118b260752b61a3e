// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback (play-services-location cannot run here): receives location updates.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult?) {}
}
