package net.torbevan.apps.locatenow.entities

import net.torbevan.entities.base.Client

/**
 * A contact's request to be tracked: the sender's time of sending and our time of reception.
 */
class TrackingRequest {
    var time: Long = 0
    var sender: Client? = null
    var receptionTime: Long = 0
}
