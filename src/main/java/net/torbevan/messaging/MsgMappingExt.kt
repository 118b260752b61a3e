/*
 * Turns a decoded contact-request message into a ContactRequest entity whose sender User is built
 * from the message's flattened sender fields.
 */
package net.torbevan.messaging

import net.torbevan.entities.ContactRequest
import net.torbevan.entities.User
import net.torbevan.messaging.dfmp.data.ContactRequestMsg

fun ContactRequestMsg.toEntity(): ContactRequest {
	val contactRequest = ContactRequest()
	contactRequest.id = this.id
	val sender = User()
	// A message without a sender gets sender id 0L.
	sender.id = this.sender?.id ?: 0L
	sender.username = this.senderUsername
	sender.displayName = this.senderDisplayName
	sender.pic = this.senderPic
	contactRequest.sender = sender
	return contactRequest
}
