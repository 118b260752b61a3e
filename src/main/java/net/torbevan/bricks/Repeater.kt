package net.torbevan.bricks

import android.os.Handler
import android.os.Looper

open class Repeater (
    looper: Looper,
    private var period: Long,
    startNow: Boolean = true,
    var instantExecution : Boolean = true,
    private val code : () -> Unit
) {
    private var started = false
    private val repeatedCode = {
        if (started) {
            code()
            repeat()
        }
    }
    private var looper: Looper? = looper
    private var handler : Handler? = Handler(looper)

    /**
     * A period of 0 or less schedules nothing, so code runs at most once, through
     * instantExecution.
     */
    private fun repeat() : Repeater {
        // A stop from inside the code leaves started false, so no further tick is queued.
        if (started && period > 0 && handler?.looper != null) handler?.postDelayed({
            repeatedCode()
        }, period)

        return this
    }

    fun start() {
        if (started) return

        started = true
        if (instantExecution)
            handler?.post(code)
        repeat()
    }

    fun startDelayed(delay:Long) {
        if (started) return
        handler?.postDelayed({ start() }, delay)
    }

    fun stop() {
        // Drops every queued run, so an already scheduled tick, or a start queued by
        // startDelayed, never fires.
        handler?.removeCallbacksAndMessages(null)
        if (!started) return

        started = false
    }

    fun purge() {
        stop()
        // After purge, start posts nothing because the handler is gone.
        handler = null
        looper = null
    }

    init {
        if (startNow) start()
    }
}
