/*
 * Same fields as the contacts push body, plus one target username.
 */
package net.torbevan.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class SendPushMsgToUserBody(
    val username: String,
    val msg: String,
    val high_priority: Boolean
) : BaseAuthReqBody()
