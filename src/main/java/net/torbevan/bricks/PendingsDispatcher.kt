/*
 * Tracks outstanding operations by id and notifies listeners once none remain. addPending hands
 * out increasing ids and finishPending removes one. When the set empties, every registered
 * listener is dispatched and then dropped, so each fires at most once.
 */
package net.torbevan.bricks

class PendingsDispatcher : Dispatcher<PendingsDispatcher.Listener> () {
    interface Listener {
        fun onComplete()
    }

    private var lastId = -1
    private val pendings = mutableSetOf<Int>()

    fun addPending(): Int {
        lastId++
        pendings.add(lastId)
        return lastId
    }

    fun finishPending(id: Int) {
        pendings.remove(id)
        // Finishing an unknown id while others remain does nothing. With nothing left to notify, a
        // repeat finish dispatches to no one because the lists were cleared.
        if (pendings.isEmpty()) {
            dispatch {
                it.onComplete()
            }
            clearListeners()
        }
    }

    override fun addListener(listener: Listener) {
        // With nothing pending, the listener runs at once and is never stored.
        if (pendings.isEmpty()) {
            listener.onComplete()
        } else {
            super.addListener(listener)
        }
    }

    fun addListener(listener : ()->Unit) {
        addListener(object : Listener {
            override fun onComplete() {
                listener()
            }
        })
    }

    override fun addListenerOnUiThread(listener: Listener) {
        if (pendings.isEmpty()) {
            uiThreadHandler.post {
                listener.onComplete()
            }
        } else {
            super.addListenerOnUiThread(listener)
        }
    }

    fun addListenerOnUiThread(listener : ()->Unit) {
        addListenerOnUiThread(object : Listener {
            override fun onComplete() {
                listener()
            }
        })
    }
}
