/*
 * Request body extending BaseAuthReqBody with a single Long id.
 */
package net.torbevan.apps.locatenow.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class RemoveContactRequestBody(
    val id: Long
) : BaseAuthReqBody()
