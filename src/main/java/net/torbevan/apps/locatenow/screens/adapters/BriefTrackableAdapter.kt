/*
 * Shows an add button followed by the trackable contacts in a RecyclerView. It lets the user
 * toggle one selected contact and reports selection changes and add-button taps to listeners
 * through the dispatcher. Items are held as Any: telemetry clients use the contact layout, and
 * AuxItem values use their own type code as the view type. Colors and the analyzer are set up when
 * the adapter is attached to a RecyclerView, and a main-looper repeater redraws the list until the
 * adapter is detached. All highlighting reads the shared selectedItem field.
 */
package net.torbevan.apps.locatenow.screens.adapters

import android.graphics.Color
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.TelemetryAnalyzer
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.Repeater
import net.torbevan.entities.User
import net.torbevan.screens.adapters.base.BaseViewHolder
import net.torbevan.utils.formatUsername
import net.torbevan.utils.makeVisibleOrGone
import net.torbevan.utils.setBackgroundTint
import net.torbevan.utils.setTint
import net.torbevan.utils.setTintValue

class BriefTrackableAdapter(val config: AppConfigManager, val repo: AppRepo):
    BaseContactsAdapter() {


    /**
     * AuxItems match only when their type codes are equal. Clients are matched with asClient()
     * equality and compared with contentEquals. An aux item and a client never match, so a switch
     * between them is diffed as a removal plus an insertion.
     */
    override val diffCallback: DiffUtil.ItemCallback<Any> = object: DiffUtil.ItemCallback<Any>() {

        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            return if(oldItem is AuxItem && newItem is AuxItem && oldItem.type == newItem.type)
                true
            else if(oldItem is ITelemetryClient && newItem is ITelemetryClient)
                oldItem.asClient() == newItem.asClient()
            else
                false
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return if(oldItem is AuxItem && newItem is AuxItem && oldItem.type == newItem.type)
                true
            else if(oldItem is ITelemetryClient && newItem is ITelemetryClient)
                oldItem.asClient().contentEquals(newItem.asClient())
            else
                false
        }
    }
    override val differ: AsyncListDiffer<Any> = AsyncListDiffer(this, diffCallback)


    /**
     * TYPE_ACTION_ADD is both the AuxItem code and its view type, so it must stay distinct from
     * TYPE_CONTACT and from the fallback 0.
     */
    companion object {
        private const val TYPE_CONTACT = 1
        private const val TYPE_ACTION_ADD = 10
    }

    interface Listener {
        fun onItemSelect(item: ITelemetryClient)
        fun onItemDeselect(item: ITelemetryClient)
        fun onActionAdd()
    }

    val dispatcher = Dispatcher<Listener>()

    /**
     * Compared with == in bind. setItems and clear() reset it to null.
     */
    var selectedItem: ITelemetryClient? = null

    private var analyzer: TelemetryAnalyzer? = null

    /**
     * These four colors hold the placeholder 1 until onAttachedToRecyclerView resolves the real
     * colors.
     */
    private var nameIdleColor = 1
    private var nameSelectedColor = 1
    private var usernameIdleColor = 1
    private var usernameSelectedColor = 1

    private var updateRepeater: Repeater? = null


    /**
     * Binding before attachment leaves analyzer null, so the online indicator is not updated.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        val context = recyclerView.context
        nameIdleColor = ContextCompat.getColor(context, R.color.colorTextDark)
        nameSelectedColor = Color.WHITE
        usernameIdleColor = ContextCompat.getColor(context, R.color.colorTextGray)
        usernameSelectedColor = ContextCompat.getColor(context, R.color.colorTextWhiteTranslucent)

        analyzer = TelemetryAnalyzer(config, repo, context.resources)

        // Redraw the list periodically so the online indicators stay current
        updateRepeater = Repeater( Looper.getMainLooper(), (config.getValue(AppConfigManager.PERIOD_TELEMETRY_LIVE) as Number).toLong(), true, false) {
            notifyDataSetChanged()
        }

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Purging first stops the repeater from calling notifyDataSetChanged on an adapter that is
        // no longer shown.
        updateRepeater?.purge()
        super.onDetachedFromRecyclerView(recyclerView)
    }


    /**
     * Items that are neither clients nor AuxItems give 0, and onCreateViewHolder maps 0 to an
     * empty holder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if(item is ITelemetryClient)
            TYPE_CONTACT
        else if(item is AuxItem)
            item.type
        else
            0
    }

    private fun inflate(parent: ViewGroup, layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when(viewType) {
            TYPE_CONTACT -> ContactViewHolder(inflate(parent, R.layout.item_contact_brief))
            TYPE_ACTION_ADD -> AuxViewHolder(inflate(parent, R.layout.item_contact_aux_button))
            else -> BaseViewHolder.empty()
        }
    }

    /**
     * Only a contact that directly follows another contact gets the 8f margin. For items [Add, A,
     * B], A follows the aux item and gets 0, while B follows A and gets 8.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val type = getItemViewType(position)
        val prevType = if(position > 0) getItemViewType(position-1) else null

        if(type == TYPE_CONTACT && prevType == TYPE_CONTACT)
            holder.setLeftMargin(8f)
        else
            holder.setLeftMargin(0f)
    }

    /**
     * Matches on client type and clientId rather than equality, so a refreshed instance of the
     * same contact is still found. Returns -1 when the contact is absent.
     */
    fun getPositionForContact(telClient: ITelemetryClient): Int {
        return items.indexOfFirst {
            it is ITelemetryClient && it.asClient().clientType == telClient.asClient().clientType && it.clientId == telClient.clientId
        }
    }

    override fun setItems(contacts: Contacts, animate: Boolean) {
        super.setItems(contacts, animate)

        // A fresh list puts the add button at position 0, ahead of the trackables.
        val items = mutableListOf<Any>()
        items.add(AuxItem(TYPE_ACTION_ADD))
        items.addAll(contacts.trackables)

        // Always reset the selection on refresh
        selectedItem = null

        // Assigned after the selection is cleared, so no row is drawn highlighted for a stale
        // client.
        this.items = items
    }

    fun clear() {
        items = listOf()
        deselect()
    }

    /**
     * Unlike the holder's select, this one does not notify listeners; it only redraws.
     */
    fun select(client: ITelemetryClient) {
        selectedItem = client
        notifyDataSetChanged()
    }

    /**
     * Clears the highlight without dispatching onItemDeselect.
     */
    fun deselect() {
        selectedItem = null
        notifyDataSetChanged()
    }



    private data class AuxItem(val type: Int)
    /**
     * The aux layout's root must be an ImageButton, or the cast throws. Codes other than
     * TYPE_ACTION_ADD leave the button unconfigured.
     */
    inner class AuxViewHolder(itemView: View): BaseViewHolder(itemView) {
        override fun bind(dataItem: Any) {
            val item = dataItem as AuxItem

            val button = itemView as ImageButton
            when(item.type) {
                TYPE_ACTION_ADD -> {
                    button.setImageResource(R.drawable.ic_add_black_24dp)
                    itemView.setOnClickListener {
                        dispatcher.dispatch { it.onActionAdd() }
                    }
                }
            }
        }
    }


    inner class ContactViewHolder(itemView: View): BaseViewHolder(itemView) {
        /**
         * The username stays blank for clients that are not a User. The online dot is shown only
         * when the telemetry freshness is FRESHNESS_LIVE.
         */
        override fun bind(dataItem: Any) {
            val item = dataItem as ITelemetryClient

            clientPicSetter.setClientPic(item.asClient(), itemView.findViewById<ImageView>(R.id.pic))
            itemView.findViewById<TextView>(R.id.name).text = item.asClient().displayName
            itemView.findViewById<TextView>(R.id.username).text = if(item is User) item.username?.formatUsername() else ""
            analyzer?.let {
                itemView.findViewById<ImageView>(R.id.online).makeVisibleOrGone(it.getFreshness(item.telemetry) == TelemetryAnalyzer.FRESHNESS_LIVE)
            }

            if(selectedItem == item)
                showAsSelected()
            else
                showAsDeselected()

            // A tap on the selected row deselects it, and a tap on any other row selects it, so at
            // most one row is selected.
            itemView.setOnClickListener {
                if(selectedItem != item)
                    select(item)
                else
                    deselect(item)
            }
        }

        /**
         * This row is recolored at once. notifyDataSetChanged then rebinds the other rows so the
         * previous highlight is cleared, and listeners are told last.
         */
        fun select(item: ITelemetryClient) {
            selectedItem = item
            showAsSelected()
            notifyDataSetChanged()
            dispatcher.dispatch { it.onItemSelect(item) }
        }

        /**
         * Uses the same order as select, but clears selectedItem and reports onItemDeselect.
         */
        fun deselect(item: ITelemetryClient) {
            selectedItem = null
            showAsDeselected()
            notifyDataSetChanged()
            dispatcher.dispatch { it.onItemDeselect(item) }
        }

        /**
         * The online dot turns white so it stays visible on the accent-tinted background.
         */
        fun showAsSelected() {
            itemView.setBackgroundTint(R.color.colorAccentLight)
            itemView.findViewById<TextView>(R.id.name).setTextColor(nameSelectedColor)
            itemView.findViewById<TextView>(R.id.username).setTextColor(usernameSelectedColor)
            itemView.findViewById<ImageView>(R.id.online).setTintValue(Color.WHITE)
        }

        fun showAsDeselected() {
            // Removing the tint list restores the layout's own background.
            ViewCompat.setBackgroundTintList(itemView, null)
            itemView.findViewById<TextView>(R.id.name).setTextColor(nameIdleColor)
            itemView.findViewById<TextView>(R.id.username).setTextColor(usernameIdleColor)
            itemView.findViewById<ImageView>(R.id.online).setTint(R.color.colorPrimary)
        }
    }

}
