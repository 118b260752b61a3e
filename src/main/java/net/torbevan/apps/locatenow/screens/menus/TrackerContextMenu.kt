/*
 * Popup menu of actions on a contact that tracks the user. Its flow matches the trackable menu:
 * inflate once, store the AppUser weakly in show, then map each clicked item id to a dispatcher
 * call. The add and remove-and-revoke items are shown in turn, never together.
 */
package net.torbevan.apps.locatenow.screens.menus

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.bricks.Dispatcher
import java.lang.ref.WeakReference

class TrackerContextMenu(
    context: Context,
    anchorView: View,
    private val sharedDispatcher: Dispatcher<ContactActionsListener>?,
) : PopupMenu(context, anchorView) {

    private var contactWRef: WeakReference<AppUser>? = null

    init {
        menuInflater.inflate(R.menu.popup_tracker, menu)
        setOnMenuItemClickListener { itemClickListener(it) }
    }

    private fun itemClickListener(item: MenuItem): Boolean {
        // With no stored or no longer reachable tracker, the click is reported as not handled.
        val tracker = contactWRef?.get() ?: return false
        when (item.itemId) {
            R.id.add -> sharedDispatcher?.dispatch { it.onAdd(tracker) }
            R.id.remove -> sharedDispatcher?.dispatch { it.onTrackableRemoveClick(tracker) }
            R.id.remove_revoke -> sharedDispatcher?.dispatch { it.onRemoveAndRevokeClick(tracker) }
            R.id.revoke -> sharedDispatcher?.dispatch { it.onTrackerRevokeClick(tracker) }
        }
        // Any other item id, or a null dispatcher, still counts as a handled click.
        return true
    }

    fun show(tracker: AppUser, mutualTracking: Boolean) {
        contactWRef = WeakReference(tracker)
        val addMenuItem = menu.findItem(R.id.add)
        // For example, mutualTracking false makes add visible and remove-and-revoke hidden; true
        // reverses both.
        addMenuItem?.isVisible = !mutualTracking

        val revokeMenuItem = menu.findItem(R.id.remove_revoke)
        revokeMenuItem?.isVisible = mutualTracking

        show()
    }
}
