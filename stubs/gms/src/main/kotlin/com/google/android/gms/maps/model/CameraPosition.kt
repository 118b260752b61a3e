// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (play-services-maps cannot run here): where the map camera points. Only the four camera fields are instance fields, so Gson round-trips it.
package com.google.android.gms.maps.model

data class CameraPosition(
    @JvmField val target: LatLng,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float,
    @JvmField val bearing: Float
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f

        fun target(target: LatLng): Builder {
            this.target = target
            return this
        }

        fun zoom(zoom: Float): Builder {
            this.zoom = zoom
            return this
        }

        fun build() = CameraPosition(
            target ?: throw NullPointerException("camera target must not be null"), zoom, 0f, 0f)
    }
}
