/*
 * Base view holder that records whether its row is pressed and when it was last released, for the
 * adapter's touch checks. It also lets subclasses shift the row with a left margin given in dp.
 */
package net.torbevan.screens.adapters.base

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.torbevan.utils.ResourceUtils

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var _touchUpTimestamp: Long? = null

    var touched = false

    val touchUpTimestamp: Long?
        get() = _touchUpTimestamp

    abstract fun bind(dataItem: Any)

    fun setLeftMargin(marginDp: Float) {
        (itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = ResourceUtils.dpToPx(itemView.context.resources, marginDp).toInt()
        }
        itemView.requestLayout()
    }

    companion object {
        fun empty(): BaseViewHolder = object : BaseViewHolder(View(null)) {
            override fun bind(dataItem: Any) {}
        }
    }

    init {
        itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        touched = false
                        _touchUpTimestamp = System.currentTimeMillis()
                    }
                }
                // Returning false leaves the event unconsumed, so clicks and other handling on the
                // row still run.
                return false
            }
        })
    }
}
