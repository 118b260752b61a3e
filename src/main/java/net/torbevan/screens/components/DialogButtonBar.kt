/*
 * A LinearLayout that builds dialog action buttons from ButtonItem descriptions, placing the
 * left-hand items first, then a weighted spacer, then the right-hand items. Each setButtons call
 * replaces every child, and generateButton applies the optional style, font and adjuster before
 * wiring the click callback. makeButtonsEnabledOrNot later toggles only the Button children and
 * leaves the spacer alone.
 */
package net.torbevan.screens.components

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import androidx.core.content.res.ResourcesCompat
import net.torbevan.utils.makeEnabledOrNot

class DialogButtonBar: LinearLayout {

    data class ButtonItem(
        var title: CharSequence,
        var onClick: () -> Unit,

        var styleResId: Int? = null,
        var fontResId: Int? = null,
        var adjuster: ((View) -> Unit)? = null
    )

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    private fun generateButton(item: ButtonItem): View {
        return (if (item.styleResId != null) {
            // The style resource is applied as a theme over the context, and defStyleAttr 0 skips
            // the theme's default button style attribute.
            Button(ContextThemeWrapper(context, item.styleResId!!), null, 0)
        } else Button(context))
        .also { button ->
            button.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )

            button.text = item.title
            if (item.fontResId != null) {
                button.typeface = ResourcesCompat.getFont(button.context, item.fontResId!!)
            }
            if (item.adjuster != null) {
                // The adjuster runs after the title and font are set, so it can override them.
                item.adjuster!!(button)
            }

            button.setOnClickListener {
                item.onClick()
            }
        }
    }

    fun setButtons(
        itemsLeft: List<ButtonItem> = emptyList(),
        itemsRight: List<ButtonItem> = emptyList()
    ) {
        // Clearing first makes repeated calls replace the buttons rather than append to them.
        removeAllViews()

        for (item in itemsLeft) {
            addView(generateButton(item))
        }
        // Weighted spacer pushes the right-hand buttons to the end
        addView(Space(context).also { space ->
            space.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f)
        })
        for (item in itemsRight) {
            addView(generateButton(item))
        }

        requestLayout()
    }

    /**
     * setButtons always adds the spacer, so even setButtons() with no items leaves one child and
     * this returns false; it is true only before any setButtons call.
     */
    fun empty() = childCount == 0

    fun makeButtonsEnabledOrNot(enable: Boolean) {
        for (childIndex in 0 until childCount) {
            val child = getChildAt(childIndex)
            // This skips the Space spacer and any other non-Button child.
            if (child is Button) {
                child.makeEnabledOrNot(enable)
            }
        }
    }
}
