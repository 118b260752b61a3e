/*
 * Calls each stored one-argument callback with args[0]; empty args throws, and extra args are
 * ignored.
 */
package net.torbevan.api

class ApiCallbacksHolder1<Arg1Type> : BaseApiCallbacksHolder<(Arg1Type) -> Unit>() {

    override fun invokeCallbacks(vararg args: Any?) {
        callbacks.forEach {
            it.invoke(args[0] as Arg1Type)
        }
    }
}
