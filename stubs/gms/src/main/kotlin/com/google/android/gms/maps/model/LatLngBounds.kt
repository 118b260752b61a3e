// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds (play-services-maps cannot run here): a latitude/longitude rectangle.
package com.google.android.gms.maps.model

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {

    /**
     * A bounds whose west edge lies east of its east edge crosses the 180th meridian.
     */
    fun contains(point: LatLng): Boolean {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false
        return if (southwest.longitude <= northeast.longitude)
            point.longitude >= southwest.longitude && point.longitude <= northeast.longitude
        else point.longitude >= southwest.longitude || point.longitude <= northeast.longitude
    }

    /**
     * Grows to the smallest rectangle holding every included point (without wrapping across the
     * 180th meridian).
     */
    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
            return this
        }

        fun build(): LatLngBounds {
            check(south <= north) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
