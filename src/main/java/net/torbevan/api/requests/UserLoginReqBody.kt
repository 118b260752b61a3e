/*
 * Login request body holding username_email and pw, not extending BaseAuthReqBody.
 */
package net.torbevan.api.requests

data class UserLoginReqBody(
    val username_email: String,
    val pw: String
)
