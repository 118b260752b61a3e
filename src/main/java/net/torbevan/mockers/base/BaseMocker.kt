/*
 * Base for mockers that pick random list entries and follow an init, suspend and resume lifecycle.
 */
package net.torbevan.mockers.base

import kotlin.random.Random

abstract class BaseMocker {

    protected fun <Type> pickValue(source: List<Type>): Type {
        // An empty list throws, since nextInt needs a positive bound.
        return source[Random.nextInt(source.size)]
    }

    protected fun pickStringSuffixed(source: List<String>, id: Long): String {
        return "${pickValue(source)}${id}"
    }

    abstract fun init()
    abstract fun suspend()
    abstract fun resume()
}
