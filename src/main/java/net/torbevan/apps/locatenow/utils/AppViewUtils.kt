package net.torbevan.apps.locatenow.utils

import android.view.View
import com.google.android.material.snackbar.Snackbar
import net.torbevan.apps.locatenow.R
import net.torbevan.utils.ViewUtils

class AppViewUtils {
    companion object {
        fun showSnackbar(containerView: View, msg: CharSequence, duration: Int = ViewUtils.DURATION_MSG_NORMAL, adjuster: (Snackbar.() -> Unit)? = null) {
            // The bottom panel height is passed so the snackbar is placed clear of it.
            val bottomNavDim = containerView.resources.getDimensionPixelSize(R.dimen.map_bottompanel_height)
            ViewUtils.showSnackbar(containerView, msg, duration, bottomNavDim, adjuster)
        }

    }
}
