/*
 * Popup menu of actions on a tracked contact. The items are inflated once, at construction. Each
 * show call holds the contact weakly and sets whether the remove-and-revoke item is visible before
 * the menu opens. A click is turned into a listener call passed to the shared dispatcher, and does
 * nothing if the dispatcher is null.
 */
package net.torbevan.apps.locatenow.screens.menus

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.bricks.Dispatcher
import java.lang.ref.WeakReference

class TrackableContextMenu(
    context: Context,
    anchorView: View,
    private val sharedDispatcher: Dispatcher<ContactActionsListener>?,
) : PopupMenu(context, anchorView) {

    private var contactWRef: WeakReference<ITelemetryClient>? = null

    init {
        menuInflater.inflate(R.menu.popup_trackable, menu)
        setOnMenuItemClickListener { itemClickListener(it) }
    }

    private fun itemClickListener(item: MenuItem): Boolean {
        // Returns false (click not handled) when show was never called or the contact has since
        // been garbage-collected.
        val contact = contactWRef?.get() ?: return false
        val appUser = contact as? AppUser
        when (item.itemId) {
            R.id.remove -> sharedDispatcher?.dispatch { it.onTrackableRemoveClick(contact) }
            // The listener is only called when the contact is an AppUser; otherwise the click is
            // still consumed but nothing happens.
            R.id.remove_revoke -> sharedDispatcher?.dispatch { l -> appUser?.let { l.onRemoveAndRevokeClick(it) } }
        }
        return true
    }

    fun show(trackable: ITelemetryClient, mutualTracking: Boolean) {
        contactWRef = WeakReference(trackable)
        val revokeMenuItem = menu.findItem(R.id.remove_revoke)
        // Remove-and-revoke appears only for mutual tracking; the plain remove item is always left
        // visible.
        revokeMenuItem?.isVisible = mutualTracking

        show()
    }
}
