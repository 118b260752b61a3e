/*
 * Holds a single instance, created lazily through i, whose init registers a contact mocker loaded
 * with contactDataOne under KEY_CONTACTS.
 */
package net.torbevan.apps.locatenow.mockers

import net.torbevan.apps.locatenow.mockers.data.contactDataOne
import net.torbevan.mockers.base.BaseMockersManager

class AppMockersManager private constructor() : BaseMockersManager() {

    override fun init() {
        // Base initialisation runs before the contact mocker is added.
        super.init()

        val contactsMocker = ContactMocker()
        contactsMocker.setData(contactDataOne)
        addMocker(KEY_CONTACTS, contactsMocker)
    }

    companion object {
        val i: AppMockersManager by lazy { AppMockersManager() }

        const val KEY_CONTACTS = 1
    }
}
