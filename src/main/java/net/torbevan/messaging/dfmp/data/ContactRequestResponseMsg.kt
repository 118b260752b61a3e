/*
 * Answers a contact request by its id, with accept telling whether it was accepted.
 */
package net.torbevan.messaging.dfmp.data

import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

class ContactRequestResponseMsg(
    time: Long? = null,
    var contactRequestId: Long? = null,
    var accept:Boolean? = null
) :
    DfmpMsg(Types.CONTACT_REQUEST_RESPONSE, time)
