/*
 * Server response holding a nullable id plus the inherited ok and error fields.
 */
package net.torbevan.api.responses

import net.torbevan.api.responses.base.BaseResponse

class GetCaptchaIdResponse: BaseResponse() {

    var id: String? = ""
}
