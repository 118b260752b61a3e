/*
 * Connects over MQTT to the server URL with the login credentials, and on a successful connect
 * subscribes to the topics the subclass names before reporting ready. Each connect builds a new
 * Paho client and makes it current. Every callback checks that its client is still the current
 * one, so events from a replaced or disconnected client are dropped. Outgoing messages go to
 * topics built by the subclass for the logged-in sender or for a receiver. Sender subscriptions
 * are tracked in a set that is kept on the looper and emptied on every new session.
 */
package net.torbevan.messaging

import android.os.Looper

import net.torbevan.entities.base.Client
import net.torbevan.utils.Logger

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * A messenger over MQTT (Eclipse Paho). Paho calls back on its own threads; every event, and every
 * incoming message, is handed on through post, so listeners hear of them on the messenger's looper.
 * @param keepAliveTimeout keep-alive interval in milliseconds.
 */
abstract class BaseMqttMessenger<MsgType>(
    serverUrl: String,
    protocol: IMessagingProtocol<MsgType>,
    looper: Looper,
    private val keepAliveTimeout: Int
) : BaseMessenger<MsgType>(serverUrl, protocol, looper) {

    companion object {
        /**
         * Under MQTT, QoS 1 means at-least-once delivery, so the same message can arrive twice.
         */
        private const val QOS = 1
        /**
         * The number of milliseconds Paho may spend finishing in-flight work before it
         * disconnects.
         */
        private const val QUIESCE_TIMEOUT = 1000L
    }

    /**
     * This field is written from the caller's thread and read on Paho's threads, and the callbacks
     * compare against it by identity.
     */
    @Volatile private var mqttClient: MqttAsyncClient? = null
    @Volatile private var loginClient: Client? = null
    @Volatile private var loginToken: String? = null

    // Sender topics subscribed in the current session; touched on the looper only.
    private val senderTopics = mutableSetOf<String>()

    /**
     * Returns null until setLoginCredentials has been called.
     */
    fun getClient(): Client? = loginClient

    abstract fun getTopicsToSubscribeOnConnect(): List<String>
    abstract fun generateTopicOut(sender: Client, msgScope: String?): String
    abstract fun generateTopicIn(receiver: Client, msgScope: String?): String
    abstract fun verifyInMsgTopic(msg: MsgType, topic: String): Boolean

    override fun isConnected(): Boolean = mqttClient?.isConnected ?: false

    /**
     * The credentials take effect on the next connect; an open connection keeps the ones it was
     * made with.
     */
    override fun setLoginCredentials(client: Client, token: String?) {
        loginClient = client
        loginToken = token
    }

    override fun connect() {
        // Dropping the old client first means its callbacks now find a different mqttClient and do
        // nothing.
        disconnect()

        val options = MqttConnectOptions().apply {
            // A clean session means the broker keeps no earlier subscriptions, so they are made
            // again in onSuccess.
            isCleanSession = true
            // The interval is converted from milliseconds to seconds by integer division, so 45000
            // gives 45 and 999 gives 0, which MQTT treats as no keep-alive.
            keepAliveInterval = keepAliveTimeout / 1000
            // The user name is the client id written as decimal text; without credentials, no user
            // name or password is sent.
            loginClient?.let { userName = it.id.toString() }
            loginToken?.let { password = it.toCharArray() }
        }

        try {
            // Each connect uses a fresh random client id and in-memory persistence, so
            // unacknowledged messages do not outlive the process.
            val mqtt = MqttAsyncClient(serverUrl, MqttAsyncClient.generateClientId(), MemoryPersistence())
            mqttClient = mqtt
            mqtt.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    post { if (mqtt === mqttClient) dispatchConnectionDrop() }
                }
                override fun messageArrived(topic: String, message: MqttMessage) {
                    // The payload is read on Paho's thread, before the message is handed to the
                    // looper.
                    val payload = message.payload
                    post { processIncoming(payload) { verifyInMsgTopic(it, topic) } }
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            mqtt.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    post {
                        // A connect that completes after this client was replaced or disconnected
                        // is ignored.
                        if (mqtt !== mqttClient) return@post
                        // The clean session dropped the earlier sender subscriptions, so the set
                        // is emptied and subscribeToSenders must be called again.
                        senderTopics.clear()
                        subscribe(getTopicsToSubscribeOnConnect())
                        dispatchReady()
                    }
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Logger.log(exception.toString(), null, "BaseMqttMessenger::connect", error = true)
                    post { if (mqtt === mqttClient) dispatchConnectionProblem() }
                }
            })
        } catch (e: Exception) {
            Logger.log(e.toString(), null, "BaseMqttMessenger::connect", error = true)
            post { dispatchConnectionProblem() }
        }
    }

    override fun disconnect() {
        // Calling disconnect with no client does nothing.
        val mqtt = mqttClient ?: return
        // mqttClient is cleared before disconnecting so that this client's late callbacks are seen
        // as stale.
        mqttClient = null
        try {
            // The client is closed on the looper whether the disconnect succeeds or fails.
            mqtt.disconnect(QUIESCE_TIMEOUT, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) { post { close(mqtt) } }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) { post { close(mqtt) } }
            })
        } catch (e: MqttException) {
            // Already disconnected (e.g. after a connection loss).
            close(mqtt)
        }
    }

    private fun close(mqtt: MqttAsyncClient) {
        try {
            mqtt.close()
        } catch (e: MqttException) {}
    }

    /**
     * Without login credentials nothing is sent; otherwise the message goes to our own outgoing
     * topic for the scope.
     */
    override fun sendRaw(rawMsg: ByteArray, msgScope: String?, options: MessageOptions?) {
        val client = loginClient ?: return
        publish(generateTopicOut(client, msgScope), rawMsg, options)
    }

    override fun sendDirectRaw(rawMsg: ByteArray, receiver: Client, msgScope: String?, options: MessageOptions?) {
        publish(generateTopicIn(receiver, msgScope), rawMsg, options)
    }

    private fun publish(topic: String, rawMsg: ByteArray, options: MessageOptions?) {
        try {
            // When there is no client the message is dropped, and it is not retained unless the
            // options say so.
            mqttClient?.publish(topic, rawMsg, QOS, options?.retained ?: false)
        } catch (e: MqttException) {
            Logger.log("$topic: $e", null, "BaseMqttMessenger::publish", error = true)
        }
    }

    /**
     * Subscribes to the given scope of each sender; the subscriptions last until
     * unsubscribeFromAllSenders or the end of the connection.
     */
    fun subscribeToSenders(senders: List<Client?>, msgScope: String) = post {
        // Set.add returns false for a topic already present, so only new topics are subscribed.
        // Example: for senders [A, null, B] with A already subscribed, only B's topic is sent.
        subscribe(senders.filterNotNull().map { generateTopicOut(it, msgScope) }.filter { senderTopics.add(it) })
    }

    fun unsubscribeFromAllSenders() = post {
        // The set is emptied before the call, so it stays empty even if unsubscribing fails.
        val topics = senderTopics.toTypedArray()
        senderTopics.clear()
        if (topics.isEmpty()) return@post
        try {
            mqttClient?.unsubscribe(topics)
        } catch (e: MqttException) {
            Logger.log(e.toString(), null, "BaseMqttMessenger::unsubscribeFromAllSenders", error = true)
        }
    }

    private fun subscribe(topics: List<String>) {
        if (topics.isEmpty()) return
        try {
            // Paho takes one QoS for each topic, so the array has the same length as the topic
            // list.
            mqttClient?.subscribe(topics.toTypedArray(), IntArray(topics.size) { QOS })
        } catch (e: MqttException) {
            Logger.log(e.toString(), null, "BaseMqttMessenger::subscribe", error = true)
        }
    }
}
