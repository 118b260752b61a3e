/*
 * Integer marker state codes, used to pick colour and dimming.
 */
package net.torbevan.apps.locatenow.managers.map

class MarkerStates {
    companion object {
        const val NORMAL = 1
        const val SELECTED = 2
        const val DIMMED = 3
    }
}
