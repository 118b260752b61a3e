/*
 * Builds and checks the MQTT topics used for app messages on top of BaseMqttMessenger. Topics have
 * the form locnow/<readable client type>/<client id>/<in|out>/<scope>. On connect the client
 * subscribes to its own inbound public and contacts topics. An incoming message is accepted only
 * when its topic's last segment is a scope listed in msgTypeScopes for its type. sendAny takes its
 * scope from that same table when the caller gives none, and telemetry sends are marked retained.
 */
package net.torbevan.apps.locatenow.messaging

import android.os.Looper

import net.torbevan.data.constants.ClientTypes
import net.torbevan.entities.base.Client
import net.torbevan.messaging.BaseMqttMessenger
import net.torbevan.messaging.IMessagingProtocol
import net.torbevan.messaging.MessageOptions
import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

class AppMessenger<MsgType : DfmpMsg>(
    serverUrl: String,
    protocol: IMessagingProtocol<MsgType>,
    looper: Looper,
    keepAliveTimeout: Int,
) : BaseMqttMessenger<MsgType>(serverUrl, protocol, looper, keepAliveTimeout) {
    /**
     * Returns an empty list when getClient() gives null, so nothing is subscribed until a client
     * is set.
     */
    override fun getTopicsToSubscribeOnConnect(): List<String> {
        var topics = listOf<String>()
        getClient()?.also { client ->
            topics = listOf(
                generateTopicIn(client, SCOPE_PUBLIC),
                generateTopicIn(client, SCOPE_CONTACTS),
            )
        }
        return topics
    }

    /**
     * Takes the text after the last slash, so "locnow/x/5/in/public" gives "public". A topic with
     * no slash gives the empty string, which matches no scope.
     */
    private fun getTopicScope(topic: String): String {
        return topic.substringAfterLast('/', "")
    }

    override fun generateTopicOut(sender: Client, msgScope: String?): String {
        return "$TOPIC_APP/${ClientTypes.getReadable(sender.clientType)}/${sender.id}/$TOPIC_DIRECTION_OUT/$msgScope"
    }
    override fun generateTopicIn(receiver: Client, msgScope: String?): String {
        return "$TOPIC_APP/${ClientTypes.getReadable(receiver.clientType)}/${receiver.id}/$TOPIC_DIRECTION_IN/$msgScope"
    }

    override fun sendRaw(rawMsg: ByteArray, msgScope: String?, options: MessageOptions?) {
        val finalOptions = options ?: MessageOptions()
        // Sets the retained flag on telemetry. When the caller passed options, that same object is
        // changed in place.
        if (msgScope == SCOPE_TELEMETRY) {
            finalOptions.retained = true
        }
        super.sendRaw(rawMsg, msgScope, finalOptions)
    }

    override fun verifyInMsgTopic(msg: MsgType, topic: String): Boolean {
        // Message types missing from the table get an empty list, so they are rejected on any
        // topic.
        val allowedScopes = msgTypeScopes[msg.type] ?: listOf<String>()
        val msgScope = getTopicScope(topic)
        return allowedScopes.contains(msgScope)
    }

    fun sendAny(msg: MsgType, msgScope: String? = null): ByteArray? {
        // With no explicit scope, the type must map to exactly one scope. For example,
        // LOC_TELEMETRY gives "telemetry", while an unlisted type gives null and require throws
        // IllegalArgumentException.
        val finalMsgScope = msgScope ?: msgTypeScopes[msg.type]?.singleOrNull()
        require(finalMsgScope != null) { "`msgScope` must be specified explicitly, since such messages may be sent within multiple message scopes" }

        return if (msg.isDirect) {
            // A direct message with a null receiver throws NullPointerException here.
            sendDirect(msg, msg.receiver!!, finalMsgScope)
        }
        else {
            send(msg, finalMsgScope)
        }
    }

    companion object {
        const val SCOPE_PUBLIC = "public"
        const val SCOPE_CONTACTS = "contacts"
        const val SCOPE_TELEMETRY = "telemetry"

        // Message type -> scopes the message may be sent/received within
        private val msgTypeScopes: Map<Int, List<String>> = mapOf(
            Types.LOC_TELEMETRY to listOf(SCOPE_TELEMETRY),
            Types.CONTACT_REQUEST to listOf(SCOPE_PUBLIC),
            Types.CONTACT_REQUEST_RESPONSE to listOf(SCOPE_PUBLIC),
            Types.CONTACT_REVOCATION to listOf(SCOPE_PUBLIC),
            Types.TRACKING_REQUEST to listOf(SCOPE_PUBLIC),
        )

        private val TOPIC_APP = "locnow"
        private val TOPIC_DIRECTION_IN = "in"
        private val TOPIC_DIRECTION_OUT = "out"
    }
}
