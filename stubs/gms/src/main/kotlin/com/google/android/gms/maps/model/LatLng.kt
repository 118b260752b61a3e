// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (play-services-maps cannot run here): a coordinate pair with value equality.
package com.google.android.gms.maps.model

/**
 * A point on the earth in degrees. android-maps-utils reads the two fields directly.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
