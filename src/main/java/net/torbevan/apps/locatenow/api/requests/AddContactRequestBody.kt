/*
 * Request body holding a username and an Int type, with the companion constants giving the type
 * values 0 and 1.
 */
package net.torbevan.apps.locatenow.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class AddContactRequestBody(
    val username: String,
    val type: Int,
) : BaseAuthReqBody() {
    companion object {
        const val TYPE_ONEWAY = 0
        const val TYPE_TWOWAY = 1
    }
}
