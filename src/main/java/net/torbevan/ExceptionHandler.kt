package net.torbevan

import android.content.Context

import kotlin.system.exitProcess

import net.torbevan.utils.Logger

/**
 * Logs the stack trace of an uncaught exception through [Logger], passes the
 * exception on to the previously installed handler and terminates the process.
 */
open class ExceptionHandler(
        private val context: Context
) : Thread.UncaughtExceptionHandler {

    /**
     * Captured at construction, so this chains to whichever handler was default before this
     * instance was created.
     */
    private val systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    var maxStackTraceLines = 12

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        e?.also {
            val message = it.message +
                    it.stackTrace.joinToString("\n> ", "\n> ", "\n", maxStackTraceLines)
            Logger.log(message, context, methodName = "ExceptionHandler::uncaughtException", error = true)
            onException(message)
            // Skipping itself prevents endless recursion.
            if (this != systemExceptionHandler) {
                systemExceptionHandler.uncaughtException(t, e)
            }
            // Reached only if the chained handler returns.
            exitProcess(2)
        }
    }

    open fun onException(stackTraceText: String) { }

}
