// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate and CameraUpdateFactory (play-services-maps cannot run here): a camera move to a given position.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate(cameraPosition)
}
