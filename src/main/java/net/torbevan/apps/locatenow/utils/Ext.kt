/*
 * Converts an Android Location to a Maps LatLng, keeping only latitude and longitude.
 */
package net.torbevan.apps.locatenow.utils

import android.location.Location
import com.google.android.gms.maps.model.LatLng

fun Location.toLatLng(): LatLng = LatLng(latitude, longitude)
