/*
 * Request body carrying a log's text content, built on BaseAuthReqBody.
 */
package net.torbevan.api.requests

import net.torbevan.api.requests.base.BaseAuthReqBody

data class UploadLogBody(
    val content: String
) : BaseAuthReqBody()
