/*
 * Groups short app code strings as compile-time constants in a companion object.
 */
package net.torbevan.api

class AppNames {
    companion object {
        const val SPRYCANVAS = "sc"
        const val LOCNOW = "locnow"
        const val TIMEPROGRESS = "timep"
    }
}
