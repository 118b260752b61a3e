/*
 * Request body that declares no fields of its own beyond BaseAuthReqBody.
 */
package net.torbevan.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

class SimpleAuthReqBody : BaseAuthReqBody()
