/*
 * Displays the trackable contacts in a RecyclerView, each row showing the contact's picture, name,
 * username, last update state and whether the contact also appears among the trackers. setItems
 * wraps every trackable in a TrackableItem carrying that mutual flag, the AsyncListDiffer compares
 * the wrapped items, and TrackableViewHolder binds each one. Attaching to a RecyclerView creates
 * the telemetry analyzer and a main-looper repeater that periodically rebinds only the telemetry
 * part of the rows. Rows must therefore be bound only after attachment, and detaching purges the
 * repeater.
 */
package net.torbevan.apps.locatenow.screens.adapters

import android.content.Context
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.TelemetryAnalyzer
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.screens.menus.TrackableContextMenu
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.Repeater
import net.torbevan.screens.adapters.base.BaseViewHolder
import net.torbevan.utils.formatUsername
import net.torbevan.utils.makeGone
import net.torbevan.utils.makeVisible
import net.torbevan.utils.makeVisibleOrGone
import net.torbevan.utils.setTint

class DetailedTrackableAdapter(
    val config: AppConfigManager,
    val repo: AppRepo,
    val sharedDispatcher: Dispatcher<ContactActionsListener>?
) :
    BaseContactsAdapter() {

    /**
     * Stays null until onAttachedToRecyclerView runs; bindTelemetry dereferences it with !!.
     */
    private var analyzer: TelemetryAnalyzer? = null

    /**
     * Recreated on every attach, so after a detach and reattach the repeater purged on detach is
     * replaced rather than reused.
     */
    private var updateRepeater: Repeater? = null

    override val diffCallback: DiffUtil.ItemCallback<Any> =
        object : DiffUtil.ItemCallback<Any>() {
            // Anything other than a TrackableItem is never the same as another item, so the differ
            // treats such entries as removals plus insertions.
            override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
                if (oldItem !is TrackableItem || newItem !is TrackableItem) {
                    return false
                }

                // Identity is the client returned by asClient(), so a row whose mutual flag or
                // telemetry changes keeps its position instead of being replaced.
                return oldItem.client.asClient() == newItem.client.asClient()
            }

            override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
                if (oldItem !is TrackableItem || newItem !is TrackableItem) {
                    return false
                }

                // Contents match only when contentEquals holds and the mutual flag is unchanged,
                // so toggling mutual tracking alone still triggers a rebind.
                return oldItem.client.asClient().contentEquals(newItem.client.asClient())
                        && oldItem.mutualTracking == newItem.mutualTracking
            }

        }

    override val differ = AsyncListDiffer(this, diffCallback)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        initTelemetryUpdates(recyclerView.context)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Runs before the superclass call so no scheduled refresh touches view holders once the
        // list is detached.
        updateRepeater?.purge()

        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_contact_detailed, parent, false)
        return TrackableViewHolder(view)
    }

    override fun setItems(contacts: Contacts, animate: Boolean) {
        // The base implementation runs first, then items is overwritten with the wrapped
        // trackables, so rows only ever hold TrackableItem values.
        super.setItems(contacts, animate)

        val trackers = contacts.trackers
        items = contacts.trackables.map { toTrackableItem(it, trackers) }
    }

    private fun initTelemetryUpdates(context: Context) {
        analyzer = TelemetryAnalyzer(config, repo, context.resources)

        // Any Number type is accepted and truncated, so a configured 1500.7 becomes a period of
        // 1500. A non-Number value throws ClassCastException here.
        val period: Long = (config.getValue(AppConfigManager.PERIOD_TELEMETRY_UI) as Number).toLong()
        updateRepeater = Repeater(Looper.getMainLooper(), period, true, false, ::updateRepeaterCode)
    }

    // Refreshes the telemetry rows only while the list has been left untouched for a second
    private fun updateRepeaterCode() {
        // Skips the whole refresh cycle while the list was touched within the last 1000 ms, so
        // updates never rebind rows under the user's finger.
        if (!itemsNotTouched(1000)) {
            return
        }

        // Rebinds only telemetry, leaving names, pictures, menus and click listeners from the last
        // full bind in place.
        applyToViewHolders(fun TrackableViewHolder.(item: TrackableItem) {
            bindTelemetry(item.client.telemetry)
        })
    }

    // A trackable is mutual when it is also among the trackers
    private fun toTrackableItem(client: ITelemetryClient, trackers: List<AppUser>): TrackableItem {
        // With an empty trackers list no trackable is mutual.
        val mutualTracking = trackers.any { it.id == client.clientId }
        return TrackableItem(client, mutualTracking)
    }

    private class TrackableItem(val client: ITelemetryClient, val mutualTracking: Boolean)

    inner class TrackableViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private var menu: TrackableContextMenu? = null

        /**
         * Called on every bind, so each rebind creates a new menu and a new listener, and a
         * recycled holder never keeps the previous item's menu.
         */
        private fun setupMenu(item: TrackableItem) {
            val menuButton: ImageButton = itemView.findViewById(R.id.menuButton)
            menu = TrackableContextMenu(
                menuButton.context,
                menuButton,
                sharedDispatcher = sharedDispatcher
            )

            menuButton.setOnClickListener {
                // The listener captures the item from this bind, so the menu acts on the client
                // and mutual flag the row was bound with.
                menu?.show(item.client, item.mutualTracking)
            }
        }

        fun bindTelemetry(telemetry: Telemetry?) {
            // The analyzer is created only when the adapter is attached to a RecyclerView, so
            // binding before attachment throws here. Freshness is computed before the null check,
            // and any value other than live counts as stale.
            val staleTelemetry = analyzer!!.getFreshness(telemetry) != TelemetryAnalyzer.FRESHNESS_LIVE

            // Missing telemetry hides the whole update-state group; the icon, state text and date
            // are left as last set.
            if (telemetry == null) {
                val updateStateGroup: Group = itemView.findViewById(R.id.updateStateGroup)
                updateStateGroup.makeGone()
                return
            }

            val updateStateGroup: Group = itemView.findViewById(R.id.updateStateGroup)
            updateStateGroup.makeVisible()

            // For example, live telemetry gets the primary tint with the date hidden. Stale
            // telemetry within seven days gets gray with the date shown. Older stale telemetry
            // gets gray with the date hidden.
            val colorRes = if (staleTelemetry) R.color.colorTextGray else R.color.colorPrimary

            val updateStateIcon: ImageView = itemView.findViewById(R.id.updateStateIcon)
            updateStateIcon.setTint(colorRes)

            val state =
                analyzer!!.getReadableUpdateState(itemView.context, telemetry)
            val updateState: TextView = itemView.findViewById(R.id.updateState)
            updateState.text = state.updateState

            if (staleTelemetry && state.withinSevenDays) {
                val updateStateDate: TextView = itemView.findViewById(R.id.updateStateDate)
                updateStateDate.text = state.updateDate
                itemView.findViewById<View>(R.id.updateStateDate).makeVisible()
            } else {
                itemView.findViewById<View>(R.id.updateStateDate).makeGone()
            }
        }

        override fun bind(dataItem: Any) {
            // Non-TrackableItem data leaves the holder's views as they were.
            val item = dataItem as? TrackableItem ?: return

            val client = item.client
            val contact = client.asClient()
            // Only AppUser clients have a username; for others the username field is set to null
            // text.
            val username: String? = (client as? AppUser)?.username

            clientPicSetter.setClientPic(
                contact,
                itemView.findViewById(R.id.pic)
            )

            val displayName: TextView = itemView.findViewById(R.id.displayName)
            displayName.text = contact.displayName

            val usernameTxt: TextView = itemView.findViewById(R.id.username)
            usernameTxt.text = username?.formatUsername()

            setupMenu(item)

            bindTelemetry(client.telemetry)

            val mutualContactIcon: ImageView = itemView.findViewById(R.id.mutualContactIcon)
            mutualContactIcon.makeVisibleOrGone(item.mutualTracking)

            itemView.setOnClickListener {
                // Selection is forwarded to every listener on the shared dispatcher; with a null
                // dispatcher a click does nothing.
                sharedDispatcher?.dispatch { it.onTrackableSelect(client) }
            }
        }
    }
}
