/*
 * Response with one optional Trackers group whose users list starts empty.
 */
package net.torbevan.apps.locatenow.api.responses

import net.torbevan.api.responses.UserResponseElement
import net.torbevan.api.responses.base.BaseResponse

class GetTrackersResponse : BaseResponse() {
    class Trackers {
        var users: List<UserResponseElement> = emptyList()
    }
    /**
     * Starts as null, so callers must check it before reading users.
     */
    var trackers: Trackers? = null
}
