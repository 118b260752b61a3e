package net.torbevan.apps.locatenow.screens

import kotlin.jvm.internal.MutablePropertyReference0Impl
import net.torbevan.bricks.Repeater

/**
 * Bound reference to the fragment's telemetryPanelUpdateRepeater. Reads and writes go straight to
 * that fragment.
 */
internal class TelemetryPanelUpdateRepeaterReference(fragment: MapFragment):
    MutablePropertyReference0Impl(fragment, MapFragment::class.java, "telemetryPanelUpdateRepeater",
        "getTelemetryPanelUpdateRepeater()Lnet/torbevan/bricks/Repeater;", 0) {
    override fun get(): Any? {
        return (receiver as MapFragment).telemetryPanelUpdateRepeater
    }

    /**
     * A null or non-Repeater value throws here.
     */
    override fun set(value: Any?) {
        (receiver as MapFragment).telemetryPanelUpdateRepeater = value as Repeater
    }
}
