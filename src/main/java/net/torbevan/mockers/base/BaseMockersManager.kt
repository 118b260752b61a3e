/*
 * Holds mockers by integer key and initialises each one as it is added. It forwards suspend and
 * resume to all of them, but only after init has run.
 */
package net.torbevan.mockers.base

import androidx.annotation.CallSuper

abstract class BaseMockersManager {

    private val mockers = HashMap<Int, BaseMocker>()
    private var enabled = false

    @CallSuper
    open fun init() {
        enabled = true
    }

    protected fun addMocker(key: Int, mocker: BaseMocker) {
        // A duplicate key replaces the earlier mocker, which then no longer receives suspend or
        // resume.
        mockers[key] = mocker
        mocker.init()
    }

    fun <Type: BaseMocker> getMocker(key: Int): Type? =
        mockers[key] as? Type

    fun suspend() {
        if (!enabled) return
        for (mocker in mockers.values)
            mocker.suspend()
    }

    fun resume() {
        if (!enabled) return
        for (mocker in mockers.values)
            mocker.resume()
    }
}
