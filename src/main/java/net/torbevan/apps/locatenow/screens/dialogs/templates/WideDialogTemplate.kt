/*
 * A dialog template that inflates a full-width layout with a title, a subtitle and a button bar.
 * Each setter stores its value in a field and then calls fillTemplateView, which copies the fields
 * into the view if it exists. createTemplateView fills the view again right after inflation, so
 * setters work whether they are called before or after the view is created. Buttons are put into
 * the bar only while the bar is empty.
 */
package net.torbevan.apps.locatenow.screens.dialogs.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import net.torbevan.apps.locatenow.R
import net.torbevan.screens.components.DialogButtonBar
import net.torbevan.screens.templates.base.BaseDialogTemplate
import net.torbevan.utils.makeEnabledOrNot
import net.torbevan.utils.makeVisible

class WideDialogTemplate : BaseDialogTemplate() {

    private var view: View? = null
    private var title: CharSequence = ""
    private var subtitle: CharSequence = ""
    private var buttonsRight: List<DialogButtonBar.ButtonItem> = emptyList()

    /**
     * Wrapping the height while matching the parent's width gives the dialog its wide shape.
     */
    override fun getHeight() = WindowManager.LayoutParams.WRAP_CONTENT
    override fun getWidth() = WindowManager.LayoutParams.MATCH_PARENT
    fun getView() = view

    override fun createTemplateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        view = inflater.inflate(R.layout.dlg_template_wide, container, false)

        // Fill the view and return
        fillTemplateView()
        // view was assigned on the line above, so the non-null assertion cannot fail here.
        return view!!
    }

    private fun getButtonBar(): DialogButtonBar? {
        return view?.findViewById(R.id.buttonBar)
    }

    private fun fillTemplateView() {
        view?.findViewById<TextView>(R.id.title)?.apply {
            text = title
        }
        view?.findViewById<TextView>(R.id.subtitle)?.apply {
            text = subtitle
            // The subtitle is made visible on every fill, even when its text is empty.
            makeVisible()
        }

        // Now try to fill the buttons one time, yet not more, but only if they haven't yet been filled
        getButtonBar()?.apply {
            // Every setter calls this fill again. This check stops those repeated calls from
            // adding the buttons twice. As a result, calling setButtonsOnce again after the bar is
            // filled changes only the stored list, not the buttons shown.
            if (empty()) {
                setButtons(itemsRight = buttonsRight)
            }
        }
    }

    fun setTitle(value: CharSequence) {
        title = value
        fillTemplateView()
    }

    fun setSubtitle(value: CharSequence) {
        subtitle = value
        fillTemplateView()
    }

    /**
     * Changes the passed items in place. Each item gets the frameless light style and the bold
     * font. The last item then gets the accent style and zero right padding. The list must not be
     * empty, because last() throws on an empty list.
     */
    fun setButtonsOnce(itemsRight: List<DialogButtonBar.ButtonItem>) {
        itemsRight.forEach {
            it.styleResId = R.style.button_frameless_light
            it.fontResId = R.font.noto_sans_bold
        }

        // We remove the padding on the right screen side from the last button.
        itemsRight.last().adjuster = { it.setPadding(it.paddingLeft, it.paddingTop, 0, it.paddingBottom) }
        itemsRight.last().styleResId = R.style.button_frameless_lightAccent

        buttonsRight = itemsRight
        fillTemplateView()
    }

    /**
     * Affects only direct children of the bar that are Buttons. Before the view exists it does
     * nothing.
     */
    fun setButtonsEnabled(enabled: Boolean) {
        getButtonBar()?.apply {
            for (idx in 0 until childCount) {
                val child = getChildAt(idx)
                if (child is Button) {
                    child.makeEnabledOrNot(enabled)
                }
            }
        }
    }
}
