/*
 * Login reply: the user and the session token, each left null unless the response fills it.
 */
package net.torbevan.api.responses

import net.torbevan.api.responses.base.BaseResponse

class UserLoginResponse: BaseResponse() {

    var user: UserResponseElement? = null

    var token: String? = null
}
