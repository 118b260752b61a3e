package net.torbevan.utils

import android.view.View
import com.google.android.material.snackbar.Snackbar

class ViewUtils {
    companion object {
        /**
         * Shows a Snackbar with the text, optionally with a minimum height and adjusted before it shows.
         */
        fun showSnackbar(
            /** The view the Snackbar is anchored to. */
            containerView: View,
            /** The text shown. */
            msg: CharSequence,
            /** How long it shows, in milliseconds. */
            duration: Int = DURATION_MSG_NORMAL,
            /** Minimum height in pixels; when given, set on the Snackbar's root view and its first child. */
            minHeightPx: Int? = null,
            /** Adjusts the Snackbar before it shows. */
            adjuster: ((Snackbar) -> Unit)? = null,
        ) {
            val snackbarInstance =
                Snackbar.make(containerView, msg, duration)
            // The minimum height goes to the Snackbar's root layout and its content view
            minHeightPx?.let { h ->
                snackbarInstance.view.minimumHeight = h
                (snackbarInstance.view as? Snackbar.SnackbarLayout)
                    ?.getChildAt(0)?.minimumHeight = h
            }

            // The Snackbar is adjusted before it shows
            adjuster?.invoke(snackbarInstance)
            // Shown only after the adjuster has run, so its changes apply from the first frame and
            // can override the minimum height set above.
            snackbarInstance.show()
        }



        /**
         * Snackbar reads a positive duration as milliseconds, so these give 2.5 s and 4.2 s.
         */
        const val DURATION_MSG_SHORT = 2500
        const val DURATION_MSG_NORMAL = 4200
    }
}
