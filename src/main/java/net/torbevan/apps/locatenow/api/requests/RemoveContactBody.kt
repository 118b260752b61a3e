/*
 * Request body extending BaseAuthReqBody with a Long id and an Int type.
 */
package net.torbevan.apps.locatenow.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class RemoveContactBody(
    val id: Long,
    val type: Int
) : BaseAuthReqBody()
