/*
 * Request body for user creation, with captcha fields, not extending BaseAuthReqBody.
 */
package net.torbevan.api.requests

data class UserCreateReqBody(
    val username: String,
    val pw: String,
    val display_name: String,
    val email: String,
    val type: Int,
    val captcha_id: String,
    val captcha_text: String,
    val app: String
)
