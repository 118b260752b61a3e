/*
 * Request body extending BaseAuthReqBody with a Long id and an accept flag.
 */
package net.torbevan.apps.locatenow.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class RespondToContactRequestBody(
    val id: Long,
    val accept: Boolean
) : BaseAuthReqBody()
