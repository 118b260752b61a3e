/*
 * Shows a contact's trackers as detailed rows and marks those the user also tracks back. setItems
 * turns each tracker into a TrackerItem, whose mutual flag is set when an AppUser with the same id
 * is among the trackables, and assigns that list to items. The AsyncListDiffer compares rows with
 * the diff callback. Each bound row gets a fresh context menu, and only mutual trackers get a
 * click handler that dispatches onTrackableSelect through the shared dispatcher.
 */
package net.torbevan.apps.locatenow.screens.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.screens.menus.TrackerContextMenu
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.bricks.Dispatcher
import net.torbevan.screens.adapters.base.BaseViewHolder
import net.torbevan.utils.formatUsername
import net.torbevan.utils.makeGone
import net.torbevan.utils.makeVisibleOrGone

class DetailedTrackerAdapter(
    val sharedDispatcher: Dispatcher<ContactActionsListener>?
) : BaseContactsAdapter() {

    /**
     * A wrapper for [AppUser] clients which has a mutual tracking flag.
     */
    private class TrackerItem(val user: AppUser, val mutualTracking: Boolean)

    /**
     * Rows match by user equality, so a user keeps its row across updates. Contents also compare
     * contentEquals and the mutual flag, so a change in either one rebinds the row. Anything that
     * is not a TrackerItem gives false.
     */
    override val diffCallback: DiffUtil.ItemCallback<Any> = object : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem is TrackerItem && newItem is TrackerItem && oldItem.user == newItem.user
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem is TrackerItem && newItem is TrackerItem &&
                    oldItem.user.contentEquals(newItem.user) &&
                    oldItem.mutualTracking == newItem.mutualTracking
        }
    }

    override val differ: AsyncListDiffer<Any> = AsyncListDiffer(this, diffCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contact_detailed, parent, false)
        return TrackerViewHolder(view)
    }

    /**
     * The super call runs first, and items is assigned the tracker list after it.
     */
    override fun setItems(contacts: Contacts, animate: Boolean) {
        super.setItems(contacts, animate)
        val trackables = contacts.trackables
        items = contacts.trackers.map {
            toTrackerItem(it, trackables)
        }
    }

    private fun toTrackerItem(user: AppUser, trackables: List<ITelemetryClient>): TrackerItem {
        // Example: trackers A (id 1) and B (id 2), with trackables holding an AppUser with id 2,
        // give only B as mutual. Trackables that are not AppUser never count, and empty trackables
        // make every row non-mutual.
        val mutual = trackables.any { it is AppUser && it.id == user.id }
        return TrackerItem(user, mutual)
    }

    inner class TrackerViewHolder(itemView: View) : BaseViewHolder(itemView) {

        var menu: TrackerContextMenu? = null

        /**
         * A new menu is built on each bind, and the click lambda captures this item, so a recycled
         * holder opens the menu for its current row.
         */
        private fun setupMenu(item: TrackerItem) {
            val menuButton: ImageButton = itemView.findViewById(R.id.menuButton)
            menu = TrackerContextMenu(menuButton.context, menuButton, sharedDispatcher)
            menuButton.setOnClickListener {
                menu?.show(item.user, item.mutualTracking)
            }
        }

        override fun bind(dataItem: Any) {
            if (dataItem is TrackerItem) {
                val user = dataItem.user

                clientPicSetter.setClientPic(user, itemView.findViewById<ImageView>(R.id.pic))
                itemView.findViewById<TextView>(R.id.displayName).text = user.displayName
                itemView.findViewById<TextView>(R.id.username).text = user.username?.formatUsername()

                // setup context menu
                setupMenu(dataItem)

                itemView.findViewById<ImageView>(R.id.mutualContactIcon).makeVisibleOrGone(dataItem.mutualTracking)
                // The update-state views are hidden for every tracker row.
                itemView.findViewById<Group>(R.id.updateStateGroup).makeGone()

                if (dataItem.mutualTracking) {
                    itemView.setOnClickListener {
                        sharedDispatcher?.dispatch {
                            it.onTrackableSelect(user)
                        }
                    }
                } else {
                    // A recycled holder may still carry the listener from an earlier mutual row,
                    // so it is cleared and clicks are turned off.
                    itemView.setOnClickListener(null)
                    itemView.isClickable = false
                }
            }
        }
    }
}
