// Stand-in for Google Play services' com.google.android.gms.maps.MapView (play-services-maps cannot run here): an empty view that hands out one GoogleMap. The lifecycle calls have nothing to drive.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var map: GoogleMap? = null

    /** Delivers this view's map on the main looper. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        val map = map ?: GoogleMap(this).also { map = it }
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
}
