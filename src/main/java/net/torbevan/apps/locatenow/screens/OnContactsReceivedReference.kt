/*
 * Function object that forwards each received Contacts value to the map fragment's
 * onContactsReceived.
 */
package net.torbevan.apps.locatenow.screens

import net.torbevan.apps.locatenow.entities.Contacts

internal class OnContactsReceivedReference(private val fragment: MapFragment): (Contacts) -> Unit {
    override fun invoke(p1: Contacts) {
        fragment.onContactsReceived(p1)
    }
}
