/*
 * Response holding a list of contact requests, each with optional sender and receiver ids and user
 * elements.
 */
package net.torbevan.apps.locatenow.api.responses

import net.torbevan.api.responses.UserResponseElement
import net.torbevan.api.responses.base.BaseResponse

class GetContactRequestsResponse : BaseResponse() {
    class ContactRequest {
        var id: Long? = null
        /**
         * Unlike the other nullable fields, type starts at 0 rather than null.
         */
        var type: Int? = 0
        var sender_user_id: Long? = null
        var receiver_user_id: Long? = null
        var sender_user: UserResponseElement? = null
        var receiver_user: UserResponseElement? = null
    }

    var contact_requests: List<ContactRequest> = emptyList()
}
