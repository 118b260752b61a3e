/*
 * Coalesces invalidations: the first call marks the data invalid and schedules the updater after
 * latency. Later calls return early until the updater's completion callback sets valid again.
 */
package net.torbevan.bricks

import android.os.Looper

class DataInvalidator(
    private val updater: (onComplete: ()->Unit) -> Unit,
    looper : Looper = Looper.myLooper() ?: Looper.getMainLooper(),
    private var latency : Long = LATENCY_DEFAULT
) {
    companion object {
        const val LATENCY_DEFAULT = 250L
    }
    private val handler = SafeHandler(looper)

    @Volatile
    var valid = true
        private set

    fun invalidate() {
        if (!valid) return
        valid = false

        // Clears any earlier pending run first.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayedSafely({
            updater {
                valid = true
            }
        }, latency)
    }
}
