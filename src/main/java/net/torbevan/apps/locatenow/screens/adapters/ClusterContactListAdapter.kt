/*
 * Lists telemetry clients in a RecyclerView, showing each one's picture and display name, plus a
 * formatted username for User entries. Assigning items rebinds the whole list, and clear empties
 * it the same way. A finished touch on a row is dispatched to the Listener instances registered on
 * dispatcher. The picture setter is created when the adapter attaches, so binding relies on
 * attachment happening first.
 */
package net.torbevan.apps.locatenow.screens.adapters

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.utils.ClientPicSetter
import net.torbevan.bricks.Dispatcher
import net.torbevan.entities.User
import net.torbevan.screens.adapters.base.BaseViewHolder
import net.torbevan.utils.formatUsername

class ClusterContactListAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Assigned in onAttachedToRecyclerView; reading it before that throws because it is lateinit.
     */
    private lateinit var clientPicSetter: ClientPicSetter

    private var nameIdleColor = 1
    private var usernameIdleColor = 1

    /* =======================*
    *     Dispatchers        *
    ==========================**/
    val dispatcher = Dispatcher<Listener>()

    /* =======================*
    *     Views/items/data   *
    ==========================**/
    var items: List<ITelemetryClient> = emptyList()
        set(value) {
            field = value
            // Any assignment, even of the same list, redraws every row, since notifyDataSetChanged
            // carries no per-item change information.
            notifyDataSetChanged()
        }

    /* *********************** *
    *      ViewHolder          *
    * *********************** */

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {

        override fun bind(dataItem: Any) {
            // Entries come only from items, so the cast matches its element type.
            val hitItem = dataItem as ITelemetryClient

            // Pic and name
            clientPicSetter.setClientPic(hitItem.asClient(), itemView.findViewById<ImageView>(R.id.pic))
            // The username line below is blank for non-User clients and gets null text when a User
            // has no username.
            itemView.findViewById<TextView>(R.id.name).text = hitItem.asClient().displayName

            // Username
            itemView.findViewById<TextView>(R.id.username).text =
                if (hitItem is User) hitItem.username?.formatUsername()
                else ""

            // This touch listener replaces click handling: the row looks pressed only while the
            // latest event is ACTION_DOWN, any other action (move, up, cancel) clears it, and
            // returning true consumes every touch.
            itemView.setOnTouchListener { _, event ->
                val isPressed = event.action == MotionEvent.ACTION_DOWN
                itemView.isPressed = isPressed
                if (event.action == MotionEvent.ACTION_UP) {
                    // Selection fires only on ACTION_UP, so a cancelled gesture selects nothing;
                    // hitItem is captured per bind, so a recycled row reports its newest item.
                    dispatcher.dispatch { it.onItemSelect(hitItem) }
                }
                true
            }
        }
    }

    /* *****************************
    *        Overrides              *
    * ***************************** */

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val context = recyclerView.context
        nameIdleColor = ContextCompat.getColor(context, R.color.colorTextDark)
        usernameIdleColor = ContextCompat.getColor(context, R.color.colorTextGray)

        // Created once per attach, sized by contact_pic_size and shared by all rows.
        clientPicSetter = ClientPicSetter(context, R.dimen.contact_pic_size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_contact_mini, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        viewHolder.bind(items[position])
    }

    /* ********************** *
    *           Helpers          *
    * ********************** */

    /**
     * Removes all items from the list
     */
    fun clear() {
        // Goes through the items setter, so the emptied list is also redrawn.
        items = emptyList()
    }

    /* ********************** *
    *             Listener      *
    * ********************** */

    interface Listener {
        /**
         * Receives the client of the row the touch was released on.
         */
        fun onItemSelect(item: ITelemetryClient)
    }
}
