/*
 * Holds a contact request's id plus the sender's username, display name and picture, all nullable,
 * typed CONTACT_REQUEST.
 */
package net.torbevan.messaging.dfmp.data

import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

class ContactRequestMsg(
    time: Long? = null,
    var id: Long? = null,
    var senderUsername: String? = null,
    var senderDisplayName: String? = null,
    var senderPic: String? = null
) :
    DfmpMsg(Types.CONTACT_REQUEST, time)
