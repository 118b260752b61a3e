/*
 * Shows a dialog that asks the user to update the app, with Ignore and Update buttons placed in a
 * wide template that is built once. Ignore marks the version as ignored through app and closes the
 * dialog. Update asks the Play app update manager for update info. If an immediate update is
 * allowed and an update is available or already in progress, it starts the immediate flow. On each
 * failed or unusable result it logs, shows a snackbar, marks the version ignored and dismisses.
 */
package net.torbevan.apps.locatenow.screens.dialogs

import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppDialogFragment
import net.torbevan.apps.locatenow.screens.dialogs.templates.WideDialogTemplate
import net.torbevan.screens.components.DialogButtonBar
import net.torbevan.screens.templates.base.BaseTemplate
import net.torbevan.utils.Logger
import net.torbevan.utils.ViewUtils

class VersionUpdateDialog : BaseAppDialogFragment() {

    private var template: WideDialogTemplate? = null

    /**
     * Builds the template on first use and caches it, so later calls return the same instance and
     * the buttons are attached only once. While no context is attached it returns null and caches
     * nothing, so a later call tries again.
     */
    override fun getTemplate(): BaseTemplate? {
        if (template != null) {
            return template
        }

        val context = context ?: return null

        val dialogTemplate = WideDialogTemplate()
        dialogTemplate.setTitle(getString(R.string.version_warning_title))
        dialogTemplate.setSubtitle(getString(R.string.version_warning_desc, getString(R.string.app_name)))
        dialogTemplate.setButtonsOnce(listOf(
                DialogButtonBar.ButtonItem(context.getString(R.string.ignore), ::onIgnoreClick),
                DialogButtonBar.ButtonItem(context.getString(R.string.update_dots), ::onUpdateClick)
        ))

        template = dialogTemplate
        return template
    }

    private fun onIgnoreClick() {
        app.ignoreVersion()
        dismiss()
    }

    private fun onUpdateClick() {
        // A detached dialog ignores the click and stays open, because there is no activity to host
        // the update flow.
        val act = activity ?: return
        val amgr = AppUpdateManagerFactory.create(act)
        amgr.appUpdateInfo
                .addOnFailureListener {
                    Logger.log(it.message ?: "(fail)", act, "VersionUpdateDialog::onUpdateClick", error = true)
                    showUnexpectedFailMsg()
                    dismiss()
                }
                .addOnSuccessListener {
                    val updateAvailability = it.updateAvailability()
                    // This is checked before availability, so an update that exists is still
                    // abandoned when the immediate type is not allowed.
                    if (!it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        Logger.unexpected("immediate update not allowed", act, "VersionUpdateDialog::onUpdateClick")
                        showUnexpectedFailMsg()
                        dismiss()
                        return@addOnSuccessListener
                    }
                    // An update that is already in progress is accepted as well, so it is handed
                    // to the same immediate flow instead of being reported as a failure.
                    if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE || updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        // The outcome of the flow is not observed here; the dialog closes as soon
                        // as the flow is requested.
                        amgr.startUpdateFlow(it, act, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                        dismiss()
                    }
                    else {
                        Logger.unexpected("update not available", act, "VersionUpdateDialog::onUpdateClick")
                        showUnexpectedFailMsg()
                        dismiss()
                    }
                }
    }

    /**
     * Uses the parent fragment's view when there is a parent fragment, otherwise the activity's
     * content root. If neither view exists, the snackbar is skipped. The version is marked ignored
     * in every case, so a failed attempt leaves the same record as pressing Ignore. Dismissal is
     * left to the caller.
     */
    private fun showUnexpectedFailMsg() {
        val container =
                if (parentFragment != null) {
                    parentFragment?.view
                }
                else {
                    activity?.findViewById<View>(android.R.id.content)
                }
        if (container != null) {
            ViewUtils.showSnackbar(
                    container,
                    getString(R.string.error_update_failed_unexpectedly)
            )
        }
        app.ignoreVersion()
    }

    companion object {
        const val TAG = "VersionUpdateDialog"

        /**
         * Creates a new instance on each call, shows it under TAG and returns it so the caller can
         * keep a reference.
         */
        fun show(fragmentManager: FragmentManager): VersionUpdateDialog {
            return VersionUpdateDialog().apply {
                show(fragmentManager, TAG)
            }
        }
    }
}
