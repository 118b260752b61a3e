package net.torbevan

import android.app.Application

import net.torbevan.bricks.Dispatcher

abstract class BaseApp : Application() {
    /**
     * Keyed by the listener type's fully qualified class name, so each listener type holds at most
     * one shared dispatcher.
     */
    val sharedDispatchers = HashMap<String, Dispatcher<*>>()

    /**
     * Gets a shared [Dispatcher] by [ListenerType] class.
     */
    inline fun <reified ListenerType : Any> getSharedDispatcher() =
            sharedDispatchers[ListenerType::class.java.name] as? Dispatcher<ListenerType>

    /**
     * Puts a new shared [dispatcher] instance by [ListenerType] class.
     * [force] indicates if an existant item should be overwriten.
     */
    inline fun <reified ListenerType : Any> putSharedDispatcher(
            dispatcher: Dispatcher<ListenerType>,
            force: Boolean = false
    ) {
        val key = ListenerType::class.java.name
        // Without force, the first registration wins and later puts are silently ignored.
        if (!force && sharedDispatchers.containsKey(key)) return
        sharedDispatchers[key] = dispatcher
    }

    /**
     * Creates a new shared [Dispatcher] instance by [ListenerType] class
     */
    inline fun <reified ListenerType : Any> createSharedDispatcher() {
        val dispatcher = Dispatcher<ListenerType>()
        // Never replaces an existing dispatcher for the same listener type.
        putSharedDispatcher(dispatcher, force = false)
    }

    protected fun enableExceptionHandler(customExceptionHandler: ExceptionHandler? = null):
            ExceptionHandler? {
        // If applicationContext is null, nothing is installed and null is returned.
        applicationContext?.also {
            val exHandler =
                    customExceptionHandler ?: ExceptionHandler(it)
            // Replaces the process-wide default, so it applies to every thread.
            Thread.setDefaultUncaughtExceptionHandler(exHandler)
            return exHandler
        }
        return null
    }
}
