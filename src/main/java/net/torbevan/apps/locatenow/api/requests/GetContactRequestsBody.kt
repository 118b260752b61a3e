/*
 * Request body extending BaseAuthReqBody with a single as_sender flag.
 */
package net.torbevan.apps.locatenow.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class GetContactRequestsBody(
    val as_sender: Boolean
) : BaseAuthReqBody()
