/*
 * Base for all messages, holding a fixed type, an optional time, sender and receiver.
 */
package net.torbevan.messaging.dfmp.data.base

import java.io.Serializable

import net.torbevan.entities.base.Client

open class DfmpMsg(
    val type: Int,
    var time: Long? = null
) : Serializable {

    companion object {
        const val TIME_UNDEFINED = 0L
    }

    var sender: Client? = null
    var receiver: Client? = null

    /**
     * Sets the receiver, which makes isDirect true, and returns this same object cast to MsgType;
     * a mismatched type throws.
     */
    inline fun <reified MsgType : DfmpMsg> makeDirect(receiver: Client): MsgType {
        this.receiver = receiver

        return this as MsgType
    }

    val isDirect: Boolean
        get() = receiver != null

}
