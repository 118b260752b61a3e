// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps cannot run here): wraps a Bitmap as a marker image.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}
