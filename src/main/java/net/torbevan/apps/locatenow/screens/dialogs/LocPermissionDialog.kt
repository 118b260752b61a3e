/*
 * Asks the user to allow location access with a wide dialog holding a title, a description that
 * names the app, and Deny and Allow buttons. The dialog's template is built lazily on first
 * request and cached for the fragment's lifetime. Deny only dismisses. Allow asks the app's
 * permission manager for location through the hosting activity, then dismisses.
 */
package net.torbevan.apps.locatenow.screens.dialogs

import androidx.fragment.app.FragmentManager

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppActivity
import net.torbevan.apps.locatenow.screens.base.BaseAppDialogFragment
import net.torbevan.apps.locatenow.screens.dialogs.templates.WideDialogTemplate
import net.torbevan.screens.components.DialogButtonBar
import net.torbevan.screens.templates.base.BaseTemplate

/**
 * A dialog that prompts the user to allow the location permission.
 *
 * Use [Companion.show]; it does nothing while a dialog with the same tag is already shown.
 */
class LocPermissionDialog : BaseAppDialogFragment() {

    private lateinit var template: WideDialogTemplate

    override fun getTemplate(): BaseTemplate? {
        // Returning the cached template keeps the buttons from being set a second time.
        if (this::template.isInitialized) return template
        // With no attached context, the method returns null and leaves the template unset, so a
        // later call can still build it.
        val ctx = this.context ?: return null
        template = WideDialogTemplate().apply {
            setTitle(getString(R.string.permission_loc_title))
            val appName = getString(R.string.app_name)
            setSubtitle(getString(R.string.permission_loc_desc, appName))
            setButtonsOnce(listOf(
                    DialogButtonBar.ButtonItem(ctx.getString(R.string.deny), ::dismiss),
                    DialogButtonBar.ButtonItem(ctx.getString(R.string.allow_dots), ::onAllowClick)
            ))
        }
        return template
    }

    private fun onAllowClick() {
        (activity as? BaseAppActivity)?.let { app.permissionManager.requestLocation(it) }
        dismiss()
    }

    companion object {
        const val TAG = "locPermissionDialog"

        fun show(fragmentManager: FragmentManager) {
            LocPermissionDialog().apply {
                // Because apply is inline, this return leaves show itself, and the new instance is
                // dropped without being shown.
                if (fragmentManager.findFragmentByTag(TAG) != null) return
                show(fragmentManager, TAG)
            }
        }
    }
}
