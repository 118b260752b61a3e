/*
 * Keeps the latest value with a flag that update sets and consume or ignore clear. The value
 * itself stays in place.
 */
package net.torbevan.bricks

class ValueUpdateIndicator<ValueType> {
    private var value: ValueType? = null
    var updated = false
        private set

    fun update(value: ValueType) {
        this.value = value
        updated = true
    }

    fun consume(): ValueType? {
        updated = false
        return value
    }

    fun ignore() {
        updated = false
    }
}
