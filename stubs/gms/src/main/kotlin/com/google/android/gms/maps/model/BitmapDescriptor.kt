// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps cannot run here): a marker image, holding its Bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap)
