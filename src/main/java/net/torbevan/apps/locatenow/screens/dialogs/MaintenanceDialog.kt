/*
 * Tells the user the app is under maintenance with a wide dialog that has a title and an app-named
 * description but no buttons. The template is built on first request and cached. Cancelling the
 * dialog finishes the hosting activity, so the user cannot return to that screen.
 */
package net.torbevan.apps.locatenow.screens.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppDialogFragment
import net.torbevan.apps.locatenow.screens.dialogs.templates.WideDialogTemplate
import net.torbevan.screens.templates.base.BaseTemplate

/**
 * A dialog that informs the user that the app is under maintenance.
 * Cancelling it finishes the hosting activity.
 */
class MaintenanceDialog : BaseAppDialogFragment() {

    private lateinit var template: WideDialogTemplate

    override fun getTemplate(): BaseTemplate? {
        if (this::template.isInitialized) return template
        // The context is only checked here. When it is null, the method returns null and the
        // template stays unset for a later call.
        this.context ?: return null
        template = WideDialogTemplate().apply {
            setTitle(getString(R.string.maintenance_title))
            val appName = getString(R.string.app_name)
            setSubtitle(getString(R.string.maintenance_desc, appName))
        }
        return template
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Finishing comes after the superclass has handled the cancel.
        activity?.finish()
    }

    companion object {
        const val TAG = "maintenanceDialog"

        /**
         * Unlike the permission dialog, nothing checks the tag first, so each call adds another
         * dialog. The call returns the new instance.
         */
        fun show(fragmentManager: FragmentManager) = MaintenanceDialog().apply {
            show(fragmentManager, TAG)
        }
    }
}
