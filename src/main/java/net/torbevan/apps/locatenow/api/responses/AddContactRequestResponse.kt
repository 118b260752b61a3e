package net.torbevan.apps.locatenow.api.responses

import net.torbevan.api.responses.UserResponseElement
import net.torbevan.api.responses.base.BaseResponse

class AddContactRequestResponse : BaseResponse() {
    /**
     * val, so callers can smart-cast after a null check; only deserialization fills them.
     */
    val id: Long? = null
    val receiver: UserResponseElement? = null
}
