package net.torbevan.api.responses

import net.torbevan.api.responses.base.BaseResponse

class UserCreateResponse: BaseResponse() {

    /** null when the server sends no status */
    var status: String? = null
}
