package net.torbevan.messaging

import android.os.Looper
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.SafeHandler
import net.torbevan.entities.base.Client

/**
 * An abstract base class for messaging brokers.
 * It implements base messenger functionality and defines the following submodule:
 *  - network I/O
 *  - message <-> bytes encoding I/O
 *  - listener of messenger events
 *
 */
abstract class BaseMessenger<MsgType> (var serverUrl: String, var protocol: IMessagingProtocol<MsgType>, var looper: Looper) {
    /**
     * The handler is bound to the looper passed at construction, so assigning a new value to
     * looper later does not move where posted work runs.
     */
    private val handler = SafeHandler(looper)
    val dispatcher = Dispatcher<Listener<MsgType>>()

    /**
     * Posts a code block to be executed on the messenger's looper.
     * @param code A function to execute.
     */
    protected fun post(code: () -> Unit) {
        handler.postSafely(code)
    }

    abstract fun isConnected():Boolean
    abstract fun connect()
    abstract fun disconnect()
    abstract fun setLoginCredentials (client: Client, token:String?)

    /**
     * Sends a message to all clients
     * @param msg the message to be sent.
     * @param msgScope an optional scope used as filter by clients.
     * @param options an optional set of send options.
     */
    fun send(msg: MsgType, msgScope: String? = null, options: MessageOptions? = null): ByteArray? {
        val encoded = protocol.encode(msg)
        if (encoded != null) {
            handler.postSafely {
                sendRaw(encoded, msgScope, options)
            }
        }
        return encoded
    }

    /**
     * Sends a message directly to a particular client
     * @param msg the message to be sent.
     * @param receiver the client that receives the message.
     * @param msgScope an optional scope used as filter by clients.
     * @param options an optional set of send options.
     */
    fun sendDirect(msg: MsgType, receiver: Client, msgScope: String? = null, options: MessageOptions? = null): ByteArray? {
        val encoded = protocol.encode(msg)
        // When encoding fails, nothing is posted and the caller gets null.
        if (encoded != null) {
            // The raw send runs later on the looper thread, so a non-null return means only that
            // encoding succeeded, not that the bytes were delivered.
            handler.postSafely {
                sendDirectRaw(encoded, receiver, msgScope, options)
            }
        }
        return encoded
    }

    /**
     * Sends some bytes to all clients
     * @param rawMsg the bytes to be sent.
     * @param msgScope an optional scope used as filter by clients.
     * @param options an optional set of send options.
     */
    protected abstract fun sendRaw(rawMsg: ByteArray, msgScope: String?, options: MessageOptions?)


    /**
     * Sends some bytes directly to a particular client
     * @param rawMsg the bytes to be sent.
     * @param receiver the client that receives the bytes.
     * @param msgScope an optional scope used as filter by clients.
     * @param options an optional set of send options.
     */
    protected abstract fun sendDirectRaw(rawMsg: ByteArray, receiver: Client, msgScope: String?, options: MessageOptions?)


    /**
     * Dispatches a network ready message
     */
    protected fun dispatchReady() {
        dispatcher.dispatch {
            it.onReady()
        }
    }

    /**
     * Notifies the listeners about a connection problem
     */
    protected fun dispatchConnectionProblem() {
        dispatcher.dispatch {
            it.onConnectionFail()
        }
    }

    /**
     * Notifies the listeners that we lost connection
     */
    protected fun dispatchConnectionDrop() {
        dispatcher.dispatch {
            it.onConnectionDrop()
        }
    }

    /**
     * Processes a raw message
     * @param rawData the raw data received from the network
     * @param filterFunc a filter to be applied to the decoded message. The message will be ignored if the filter returns false.
     */
    protected fun processIncoming(rawData: ByteArray, filterFunc: ((msg: MsgType) -> Boolean)? = null) {
        val deserializedMsg = protocol.decode(rawData)
        // Data that fails to decode is dropped without notifying any listener.
        if (deserializedMsg != null) {
            // A null filter lets every decoded message through; only an explicit false from the
            // filter drops it.
            if (filterFunc?.let{it(deserializedMsg)} != false) {
                // Every registered listener receives the same decoded instance.
                dispatcher.dispatch {
                    it.onMessage(deserializedMsg)
                }
            }
        }
    }

    /**
     * Releases any resources held by this messenger.
     */
    open fun purge() {
        // By default, releasing resources means only disconnecting.
        disconnect()
    }

    /**
     * The listener interface
     */
    interface Listener<MsgType> {
        fun onReady()
        fun onMessage(msg: MsgType)
        fun onConnectionFail()
        fun onConnectionDrop()
    }
}
