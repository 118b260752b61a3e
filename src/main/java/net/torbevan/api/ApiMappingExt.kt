/*
 * Extension functions copy fields from API response elements into newly created User and Device
 * entities, mapping snake_case names such as display_name onto camelCase properties.
 */
package net.torbevan.api

import net.torbevan.api.responses.DeviceResponseElement
import net.torbevan.api.responses.UserResponseElement
import net.torbevan.entities.Device
import net.torbevan.entities.User

fun UserResponseElement.toUser(): User {
    return User().also {
        it.id = this.id
        it.username = this.username
        it.displayName = this.display_name
        it.email = this.email
        it.pic = this.pic
        it.userType = this.type
    }
}

fun DeviceResponseElement.toDevice(): Device {
    return Device().also {
        it.id = this.id
        it.displayName = this.display_name
    }
}
