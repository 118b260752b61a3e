package net.torbevan.apps.locatenow.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference

/**
 * Bound reference to the fragment's updateMapTypeUi, used as an (Int) -> Unit callback.
 */
internal class UpdateMapTypeUiReference(fragment: MapFragment):
    FunctionReference(1, fragment, MapFragment::class.java, "updateMapTypeUi",
        "updateMapTypeUi(I)V", 0), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as MapFragment).updateMapTypeUi(p1)
    }
}
