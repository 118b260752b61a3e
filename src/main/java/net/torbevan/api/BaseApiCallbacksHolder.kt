package net.torbevan.api

import android.os.Handler
import android.os.Looper

/** Класс, позволяющий хранить список обработчиков ответа запроса сервера, пока запрос не выполнен. */
abstract class BaseApiCallbacksHolder<CallbackType : Any>
{
    protected var pending = false

    protected val callbacks: MutableList<CallbackType> = mutableListOf()

    protected val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Добавление callback в список при условии, что запрос ещё выполняется на сервере.
     * @return Выполняется ли ещё запрос.
     */
    fun addIfPending(callback: CallbackType): Boolean {
        if (pending) {
            // callbacks is changed only inside main-looper posts, so the callback may be added
            // after this has already returned true.
            mainHandler.post { callbacks.add(callback) }
        }
        return pending
    }

    /** Добавление callback в список. */
    fun add(callback: CallbackType) {
        pending = true
        mainHandler.post { callbacks.add(callback) }
    }

    /** Удаление всех callback из списка. */
    fun clear() {
        mainHandler.post { callbacks.clear() }
        pending = false
    }

    /**
     * Вызов всех обработчиков ответа на запрос сервера.
     * @param args Аргументы, переданные обработчикам.
     */
    operator fun invoke(vararg args: Any?) {
        if (!pending) {
            clear()
            return
        }

        // Both this post and the one in clear() go to the main looper in this order, so callbacks
        // added earlier run before the list is emptied.
        mainHandler.post { invokeCallbacks(*args) }
        clear()
    }

    /** Вызов всех callback из списка с переданными аргументами. */
    protected abstract fun invokeCallbacks(vararg args: Any?)
}
