/*
 * Contract for key-based storage whose load answers through a callback.
 */
package net.torbevan.data.base

interface IPersister {

    fun save(key: String, value: Any?)

    fun <R> load(key: String, callback: (R?) -> Unit)
}
