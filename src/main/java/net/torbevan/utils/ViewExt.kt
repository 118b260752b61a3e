/*
 * Extensions on View and ImageView that set visibility, an enabled look and tints. Tint setters go
 * through ViewCompat and ImageViewCompat, and the variants that take a resource id resolve the
 * color with ContextCompat before calling the variants that take a color value.
 */
package net.torbevan.utils

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeInvisible() {
    // INVISIBLE keeps the view's space in the layout, unlike GONE.
    visibility = View.INVISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.isVisible(): Boolean {
    // INVISIBLE and GONE both count as not visible.
    return visibility == View.VISIBLE
}

fun View.makeEnabledOrNot(enabled: Boolean) {
    isEnabled = enabled
    // A disabled view is dimmed to 40% opacity, and enabling it sets full opacity, replacing any
    // alpha set earlier.
    alpha = if(enabled) 1f else 0.4f
}

fun View.setBackgroundTint(@ColorRes colorResId: Int) {
    setBackgroundTintColor(ContextCompat.getColor(context, colorResId))
}

fun View.setBackgroundTintColor(@ColorInt color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

fun View.clearBackgroundTint() {
    // Passing null removes the background tint list.
    ViewCompat.setBackgroundTintList(this, null)
}

fun ImageView.setTint(@ColorRes colorResId: Int) {
    setTintValue(ContextCompat.getColor(context, colorResId))
}

fun ImageView.setTintValue(@ColorInt color: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
}
