/*
 * Base RecyclerView adapter that keeps its list in an AsyncListDiffer and tracks the view holders
 * that are currently bound. Binding adds a holder to that set and recycling removes it, so the set
 * follows the rows in use. itemsNotTouched checks those rows for recent touches, and
 * applyToViewHolders updates them in place with the item at each holder's position.
 */
package net.torbevan.screens.adapters.base

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import net.torbevan.utils.Logger

abstract class BaseRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    protected val boundViewHolders = mutableSetOf<BaseViewHolder>()

    abstract val differ: AsyncListDiffer<Any>
    abstract val diffCallback: DiffUtil.ItemCallback<Any>

    override fun getItemCount(): Int = items.size

    /**
     * Reads return the differ's current list. Writes submit to the differ, so the new contents and
     * item count appear only after its diff finishes.
     */
    protected var items: List<Any>
        get() = differ.currentList
        set(value) { differ.submitList(value) }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(scrollListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        boundViewHolders.add(holder)
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        boundViewHolders.remove(holder)
        super.onViewRecycled(holder)
    }

    /**
     * Returns false if any bound holder is still pressed or was released less than elapsedAtLeast
     * ms ago. For example, a release 300 ms ago checked with 500 gives false. Holders never
     * touched count as untouched.
     */
    fun itemsNotTouched(elapsedAtLeast: Int = 0): Boolean {
        for (vh in boundViewHolders) {
            if (vh.touched)
                return false
            vh.touchUpTimestamp?.let {
                if (System.currentTimeMillis() - it < elapsedAtLeast)
                    return false
            }
        }
        return true
    }

    fun <ViewHolderType : BaseViewHolder, DataType> applyToViewHolders(func: (ViewHolderType, DataType) -> Unit) {
        for (vh in boundViewHolders) {
            try {
                // A position past the end of the list yields a null item. Any exception is logged,
                // and the loop goes on with the next holder.
                func(vh as ViewHolderType, items.getOrNull(vh.adapterPosition) as DataType)
            } catch (ex: Exception) {
                Logger.log(ex.message ?: "", methodName = "BaseRecyclerAdapter::applyToViewHolders", error = true)
            }
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }
}
