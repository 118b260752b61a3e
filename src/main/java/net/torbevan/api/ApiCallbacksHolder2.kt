/*
 * Calls each stored two-argument callback with args[0] and args[1]; fewer than two args throws,
 * and extra ones are ignored.
 */
package net.torbevan.api

class ApiCallbacksHolder2<Arg1Type, Arg2Type> :
        BaseApiCallbacksHolder<(Arg1Type, Arg2Type) -> Unit>() {

    override fun invokeCallbacks(vararg args: Any?) {
        callbacks.forEach {
            it.invoke(args[0] as Arg1Type, args[1] as Arg2Type)
        }
    }
}
