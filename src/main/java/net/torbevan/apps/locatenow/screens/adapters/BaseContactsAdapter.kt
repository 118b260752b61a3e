/*
 * Base for contact list adapters: it creates a picture setter when attached to a RecyclerView and
 * fades in rows bound shortly after items were set with animation. setItems here only stamps the
 * time, so subclasses store the items themselves and must call super to get the fade.
 */
package net.torbevan.apps.locatenow.screens.adapters

import androidx.recyclerview.widget.RecyclerView

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.utils.ClientPicSetter
import net.torbevan.apps.locatenow.utils.fadeIn
import net.torbevan.screens.adapters.base.BaseRecyclerAdapter
import net.torbevan.screens.adapters.base.BaseViewHolder

abstract class BaseContactsAdapter : BaseRecyclerAdapter() {
    protected lateinit var clientPicSetter: ClientPicSetter
    /**
     * Time in milliseconds of the last animated setItems call; while it is 0 the 500 ms check
     * below never passes.
     */
    protected var animatedItemSettingTimestamp: Long = 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val context = recyclerView.context
        clientPicSetter = ClientPicSetter(context, R.dimen.contact_pic_size)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Check if this [item] arrived recent to run an fade in animation
        if (animatedItemSettingTimestamp > System.currentTimeMillis() - 500) {
            // Example: items set at 10000 ms; a row bound at 10300 fades in (10000 > 9800), while
            // one bound at 10600 does not (10000 > 10100 is false).
            holder.itemView.fadeIn(true)
        }
    }

    open fun setItems(contacts: Contacts, animate: Boolean) {
        if (animate) animatedItemSettingTimestamp = System.currentTimeMillis()
    }
}
