/*
 * Base for request bodies that carry an integer ct and a token string.
 */
package net.torbevan.api.requests.base

abstract class BaseAuthReqBody {

    var ct: Int = 0

    var token: String = ""
}
