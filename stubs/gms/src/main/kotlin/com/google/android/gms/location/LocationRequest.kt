// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (play-services-location cannot run here): how often and how precisely locations are wanted.
package com.google.android.gms.location

class LocationRequest private constructor() {
    /** Defaults as in play services: balanced power (102), one hour, ten minutes. */
    var priority = 102
    var interval = 3_600_000L
    var fastestInterval = 600_000L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}
