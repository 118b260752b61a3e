/*
 * Extension functions that map server response elements to app entities. Each one builds a new
 * empty object and copies the matching fields across one by one.
 */
package net.torbevan.apps.locatenow.api

import net.torbevan.api.responses.DeviceResponseElement
import net.torbevan.api.responses.UserResponseElement
import net.torbevan.api.toUser
import net.torbevan.apps.locatenow.api.responses.GetContactRequestsResponse
import net.torbevan.apps.locatenow.entities.AppDevice
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.entities.ContactRequest

fun UserResponseElement.toAppUser(): AppUser {
    val user = AppUser()
    user.id = this.id
    user.username = this.username
    user.displayName = this.display_name
    user.email = this.email
    user.pic = this.pic
    user.userType = this.type
    return user
}

/**
 * Only the id and display name are carried over.
 */
fun DeviceResponseElement.toAppDevice(): AppDevice {
    val device = AppDevice()
    device.id = this.id
    device.displayName = this.display_name
    return device
}

/**
 * Safe calls leave the sender or receiver null when the response omits that user.
 */
fun GetContactRequestsResponse.ContactRequest.toEntity(): ContactRequest {
    val request = ContactRequest()
    request.id = this.id
    request.sender = this.sender_user?.toUser()
    request.receiver = this.receiver_user?.toUser()
    return request
}
