// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (play-services-location cannot run here): hands out a fused location client backed by Android's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
