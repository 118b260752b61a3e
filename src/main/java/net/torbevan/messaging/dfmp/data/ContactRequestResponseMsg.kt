package net.torbevan.messaging.dfmp.data

import net.torbevan.messaging.dfmp.data.base.DfmpMsg

class ContactRequestResponseMsg(
    time: Long? = null,
    var contactRequestId: Long? = null,
    var accept:Boolean? = null
) :
    DfmpMsg(0x1001, time) // Using hexadecimal value of 4097 for type
