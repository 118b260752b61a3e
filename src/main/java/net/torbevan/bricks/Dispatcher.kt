/*
 * Keeps two listener lists and fans each dispatched call out to them: plain listeners run on the
 * calling thread, and UI-thread listeners are each posted to the main looper. An exception from
 * one listener is swallowed, so the others still run.
 */
package net.torbevan.bricks

import android.os.Handler
import android.os.Looper

open class Dispatcher<ListenerType> {
    protected val listeners = mutableListOf<ListenerType>()
    protected val listenersOnUiThread = mutableListOf<ListenerType>()
    protected val uiThreadHandler = Handler(Looper.getMainLooper())

    open fun addListener(listener: ListenerType) {
        // Duplicates and nulls are not added, so a listener is called at most once per dispatch
        // from each list.
        if (!listeners.contains(listener) && listener != null)
            listeners.add(listener)
    }
    open fun addListenerOnUiThread(listener: ListenerType) {
        if (!listenersOnUiThread.contains(listener) && listener != null)
            listenersOnUiThread.add(listener)
    }
    fun removeListener(listener: ListenerType) {
        listeners.remove(listener)
        listenersOnUiThread.remove(listener)
    }
    fun clearListeners() {
        listeners.clear()
        listenersOnUiThread.clear()
    }

    /**
     * Counts only the synchronous listeners.
     */
    fun getListenersCount() = listeners.size

    fun dispatch(func: (ListenerType)->Unit) {
        listeners.forEach {
            try {
                func(it)
            } catch (e: Exception) {}
        }
        listenersOnUiThread.forEach {
            uiThreadHandler.post {
                try {
                    func(it)
                } catch (e: Exception) {}
            }
        }
    }
}
