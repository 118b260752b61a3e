package net.torbevan.api.responses

import net.torbevan.api.responses.base.BaseResponse

/**
 * Nullable timestamp; callers must handle it being absent from a response.
 */
class GetTimeResponse: BaseResponse() {

    // time on server in seconds
    val timestamp_sec: Long? = 0
}
