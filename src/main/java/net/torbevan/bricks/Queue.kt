/*
 * Holds items to be handled one at a time. The current item goes to the callback on the handler's
 * looper after callbackDelay, and the caller calls advance to move to the next. With
 * autoAdvanceFirst, an item added while nothing is current and the list is empty becomes current
 * at once instead of being stored. maxSize and overflowPolicy limit the waiting list.
 */
package net.torbevan.bricks

import android.os.Looper

class Queue <ItemType> (
    private var callback: ((ItemType)->Unit)? = null,
    private var callbackDelay: Long = 0,
    private var autoAdvanceFirst: Boolean = true,
    private var maxSize: Long = SIZE_UNLIMITED,
    private var overflowPolicy: Int = OVERFLOW_REJECT_NEW,
    looper: Looper = Looper.myLooper() ?: Looper.getMainLooper()
) {
    companion object {
        const val OVERFLOW_REJECT_NEW = 1
        const val OVERFLOW_DROP_FIRST = 16
        const val OVERFLOW_DROP_LAST = 17

        const val SIZE_UNLIMITED = -1L
        const val SIZE_ZERO = 0L
    }

    private var currentItem: ItemType? = null
    private val items = mutableListOf<ItemType>()

    private val handler = SafeHandler(looper)

    /**
     * Returns whether the new item may be appended, making room first when the policy drops one.
     * Example: with maxSize 3, three waiting items and OVERFLOW_DROP_LAST, the newest waiting item
     * is removed and true is returned.
     */
    private fun checkAndHandleOverflow() : Boolean {
        if (maxSize == SIZE_UNLIMITED) return true
        if (items.size < maxSize) return true
        // With zero size, items are accepted only when they become current directly in add.
        if (maxSize == SIZE_ZERO) return false

        // overflow if we here, let's check policy
        when (overflowPolicy) {
            OVERFLOW_REJECT_NEW -> {
                return false
            }
            OVERFLOW_DROP_FIRST -> {
                synchronized(items) {
                    items.removeAt(0)
                }
                return true
            }
            OVERFLOW_DROP_LAST -> {
                synchronized(items) {
                    items.removeAt(items.lastIndex)
                }
                return true
            }

            // unknown policies accept the new item
            else -> {
                return true
            }
        }
    }

    private fun makeCallbackCall(item : ItemType) {
        handler.postDelayedSafely(code = {
            callback?.invoke(item)
        }, delay = callbackDelay)
    }

    fun add(item : ItemType, unique : Boolean = false) {
        // The uniqueness check looks only at waiting items, not at the current one.
        if (unique && items.contains(item)) return

        if (currentItem == null && items.isEmpty() && autoAdvanceFirst) {
            currentItem = item
            makeCallbackCall(item)
            return
        }

        if (!checkAndHandleOverflow()) return

        synchronized(items) {
            items.add(item)
        }
    }

    fun add(items: List<ItemType>) {
        items.forEach {
            add(it)
        }
    }

    fun remove(item : ItemType) {
        synchronized(items) {
            items.remove(item)
        }
    }
    fun remove(predicate : (ItemType) -> Boolean) {
        synchronized(items) {
            items.removeAll(predicate)
        }
    }


    fun advance() : ItemType? {
        // An empty list also clears currentItem, so the next add can become current again under
        // autoAdvanceFirst.
        if (items.isEmpty()) {
            currentItem = null
            return null
        }

        val item = synchronized(items) {
            val item = items.removeAt(0)
            currentItem = item

            item
        }

        makeCallbackCall(item)

        return item
    }

    fun purge() {
        synchronized(items) {
            items.clear()
        }
        currentItem = null
    }
}
