/*
 * Response with two optional Clients groups, trackables and trackers, each holding a list of users
 * and a list of devices.
 */
package net.torbevan.apps.locatenow.api.responses

import net.torbevan.api.responses.DeviceResponseElement
import net.torbevan.api.responses.UserResponseElement
import net.torbevan.api.responses.base.BaseResponse

class GetContactsResponse : BaseResponse() {
    class Clients {
        val users: List<UserResponseElement> = emptyList()
        val devices: List<DeviceResponseElement> = emptyList()
    }
    /**
     * Setters are private, so outside code can only read these groups, and both start as null.
     */
    var trackables: Clients? = null
        private set
    var trackers: Clients? = null
        private set
}
