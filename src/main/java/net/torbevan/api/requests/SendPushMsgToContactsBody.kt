/*
 * Request body for a push message to contacts, with a high_priority flag.
 */
package net.torbevan.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class SendPushMsgToContactsBody(
    val msg: String,
    val high_priority: Boolean
) : BaseAuthReqBody()
