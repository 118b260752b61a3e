// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps cannot run here): keeps the markers, camera, map type and listeners of a map that draws nothing. Camera moves report to the listeners on the main looper as the real map does.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * The map shown by [view], whose size (or, before layout, the screen's) sets the visible region.
 */
class GoogleMap(private val view: View) {

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_API_ANIMATION = 2
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4

        private const val MIN_ZOOM = 2f
        private const val MAX_ZOOM = 21f
    }

    private val handler = Handler(Looper.getMainLooper())
    private val markerList = ArrayList<Marker>()
    private var animationEnd: Runnable? = null
    private var animationCallback: CancelableCallback? = null
    private val cameraIdle = Runnable { onCameraIdleListener?.onCameraIdle() }

    @Volatile
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f)
        private set
    /** Satellite and hybrid imagery is dark, so the view shows a dark ground for them. */
    var mapType = MAP_TYPE_NORMAL
        set(value) {
            field = value
            view.setBackgroundColor(if (value == MAP_TYPE_SATELLITE || value == MAP_TYPE_HYBRID) 0xFF2E3B2A.toInt() else 0)
        }
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    /** The markers on the map, oldest first. */
    val markers: List<Marker>
        get() = ArrayList(markerList)

    var onCameraIdleListener: OnCameraIdleListener? = null
        private set
    var onCameraMoveStartedListener: OnCameraMoveStartedListener? = null
        private set
    var onMapClickListener: OnMapClickListener? = null
        private set
    var onMarkerClickListener: OnMarkerClickListener? = null
        private set
    var onMarkerDragListener: OnMarkerDragListener? = null
        private set
    var onInfoWindowClickListener: OnInfoWindowClickListener? = null
        private set
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set

    /** A snapshot for the current camera and view size. */
    val projection: Projection
        get() {
            val metrics = view.resources.displayMetrics
            val width = if (view.width > 0) view.width else metrics.widthPixels
            val height = if (view.height > 0) view.height else metrics.heightPixels
            return Projection(cameraPosition, width, height, metrics.density)
        }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        onCameraIdleListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        onCameraMoveStartedListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        onMapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }

    fun setOnMarkerDragListener(listener: OnMarkerDragListener?) {
        onMarkerDragListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        onInfoWindowClickListener = listener
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options)
        markerList.add(marker)
        return marker
    }

    internal fun removeMarker(marker: Marker) {
        markerList.remove(marker)
    }

    fun clear() {
        markerList.clear()
    }

    /**
     * Jumps to the new position: the move-started listener hears of it at once, the idle listener
     * once the main looper runs. A running animation is cancelled.
     */
    fun moveCamera(update: CameraUpdate) {
        startMove(update)
        handler.post(cameraIdle)
    }

    /**
     * The camera is at the new position at once; [callback] is finished (then the idle listener
     * called) once the main looper runs, or cancelled if another camera move comes first.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        startMove(update)
        val end = Runnable {
            animationEnd = null
            animationCallback = null
            callback?.onFinish()
            cameraIdle.run()
        }
        animationEnd = end
        animationCallback = callback
        handler.post(end)
    }

    private fun startMove(update: CameraUpdate) {
        handler.removeCallbacks(cameraIdle)
        animationEnd?.let { end ->
            handler.removeCallbacks(end)
            val cancelled = animationCallback
            animationEnd = null
            animationCallback = null
            cancelled?.onCancel()
        }
        val target = update.position
        cameraPosition = target.copy(zoom = target.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        onCameraMoveStartedListener?.onCameraMoveStarted(
            OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
    }
}
