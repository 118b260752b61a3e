/*
 * Request body carrying an fcm_token string on top of BaseAuthReqBody.
 */
package net.torbevan.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class SetFcmReqBody(
    val fcm_token: String
) : BaseAuthReqBody()
