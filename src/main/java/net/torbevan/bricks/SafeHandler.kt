/*
 * A Handler whose posting helpers silently drop the code, instead of posting it, once the looper's
 * thread is no longer alive.
 */
package net.torbevan.bricks

import android.os.Handler
import android.os.Looper

class SafeHandler(looper: Looper) : Handler(looper) {
    private fun isThreadAlive() = looper?.thread?.isAlive ?: false

    fun postSafely(code : ()->Unit) {
        if (!isThreadAlive()) return
        post { code() }
    }

    fun postDelayedSafely(code: () -> Unit, delay: Long) {
        if (!isThreadAlive()) return
        postDelayed({ code() }, delay)
    }
}
