package net.torbevan.apps.locatenow.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import net.torbevan.apps.locatenow.entities.Contacts

/**
 * Bound reference to the fragment's onContactsReceived, usable as a (Contacts) -> Unit callback.
 */
internal class OnContactsReceivedReference(fragment: MapFragment):
    FunctionReference(1, fragment, MapFragment::class.java, "onContactsReceived",
        "onContactsReceived(Lnet/torbevan/apps/locatenow/entities/Contacts;)V", 0),
    Function1<Contacts, Unit> {
    override fun invoke(p1: Contacts) {
        (receiver as MapFragment).onContactsReceived(p1)
    }
}
