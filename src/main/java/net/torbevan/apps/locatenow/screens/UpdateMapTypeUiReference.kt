/*
 * Function object that forwards an integer map type to the fragment's updateMapTypeUi.
 */
package net.torbevan.apps.locatenow.screens

internal class UpdateMapTypeUiReference(private val fragment: MapFragment): (Int) -> Unit {
    override fun invoke(p1: Int) {
        fragment.updateMapTypeUi(p1)
    }
}
