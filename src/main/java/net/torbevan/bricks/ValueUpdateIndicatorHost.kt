/*
 * Broadcasts each update to every registered indicator, so each one can be consumed or ignored on
 * its own.
 */
package net.torbevan.bricks

class ValueUpdateIndicatorHost<ValueType> () {
    private val list = mutableListOf<ValueUpdateIndicator<ValueType>>()

    fun update(value: ValueType) {
        list.forEach { it.update(value) }
    }

    fun add(valueUpdateIndicator: ValueUpdateIndicator<ValueType>) {
        // Duplicates are skipped, so an indicator is not updated twice per call.
        if (list.contains(valueUpdateIndicator)) return
        list.add(valueUpdateIndicator)
    }

    fun remove(valueUpdateIndicator: ValueUpdateIndicator<ValueType>) {
        list.remove(valueUpdateIndicator)
    }

    fun clear() {
        list.clear()
    }
}
