/*
 * Request body with the same id and type fields as RemoveContactBody.
 */
package net.torbevan.apps.locatenow.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class RemoveTrackerBody(
    val id: Long,
    val type: Int
) : BaseAuthReqBody()
