/*
 * Request body carrying a feedback message string, built on BaseAuthReqBody.
 */
package net.torbevan.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class SendFeedbackBody(
    val msg: String
) : BaseAuthReqBody()
