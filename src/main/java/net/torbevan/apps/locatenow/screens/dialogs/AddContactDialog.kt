/*
 * A dialog that asks for a contact address and sends a contact request for it. getTemplate builds
 * the title, subtitle and Cancel/Send buttons once and caches them, and onViewCreated routes the
 * keyboard's Go action to the same send handler. A send checks the input, locks the buttons and
 * the Go action, then calls OperationsHelper. Success dismisses the dialog, while failure reports
 * the error and unlocks the controls. The companion's show creates an instance and shows it under
 * a fixed tag.
 */
package net.torbevan.apps.locatenow.screens.dialogs

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.fragment.app.FragmentManager

import net.torbevan.apps.locatenow.OperationsHelper
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppDialogFragment
import net.torbevan.apps.locatenow.screens.dialogs.templates.WideDialogTemplate
import net.torbevan.apps.locatenow.utils.ApiReadables
import net.torbevan.apps.locatenow.utils.AppViewUtils
import net.torbevan.screens.components.DialogButtonBar
import net.torbevan.screens.templates.base.BaseTemplate

class AddContactDialog : BaseAppDialogFragment() {

    /**
     * onSendClick passes liveService?.liveManager to the request, which may be null.
     */
    override val useLiveService: Boolean = true
    override var layoutResId: Int? = R.layout.dlg_contact_add

    /* Overrides -------------------------------------------------------------------------------- */

    private val input: EditText?
        get() = view?.findViewById(R.id.input)

    /**
     * Built on the first successful getTemplate call and reused after that; onSendClick and its
     * failure callback use it directly.
     */
    private lateinit var template: WideDialogTemplate

    /** Set while a request runs, when the buttons are disabled and Go must do nothing either. */
    private var requestPending = false

    override fun getTemplate(): BaseTemplate? {
        if (this::template.isInitialized) return template
        // Without a context nothing is built and template stays uninitialised, so a later call
        // tries again.
        val context = context ?: return null
        template = WideDialogTemplate().apply {
            setTitle(getText(R.string.contact_add))
            setSubtitle(getText(R.string.contact_add_note))
            setButtonsOnce(
                listOf(
                    DialogButtonBar.ButtonItem(context.getString(R.string.cancel), ::dismiss),
                    DialogButtonBar.ButtonItem(context.getString(R.string.contact_add_send), ::onSendClick),
                )
            )
        }
        return template
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        // Go sends only while no request is pending; returning false does not mark the action as
        // consumed.
        input?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO && !requestPending) onSendClick()
            false
        }
    }

    /* ------------------------------------------------------------------------------------------ */

    private fun onSendClick() {
        hideKeyboard()
        val address = input?.text?.toString()
        // Empty or one-character input is rejected with a snackbar before any request, and the
        // buttons stay enabled.
        if (address == null || address.length < 2) {
            rootView?.apply { AppViewUtils.showSnackbar(this, getString(R.string.error_contact_add_none)) }
            return
        }
        // Buttons are disabled and the flag is set before the call, so neither a button nor Go can
        // start a second request.
        template.setButtonsEnabled(false)
        requestPending = true
        // On success the dialog closes with dismissAllowingStateLoss, which does not throw if
        // state was already saved. On failure the buttons and flag are restored even when the
        // dialog is no longer added.
        OperationsHelper.sendContactRequest(
            app.repo, app.apiManager, liveService?.liveManager, address,
            onSuccess = {
                dismissAllowingStateLoss()
            },
            onFail = { responseCode, errorCode ->
                // A dialog cancelled meanwhile is detached, with no resources and nowhere to
                // show the error.
                if (isAdded) processApiResponse(responseCode, errorCode, ApiReadables.contactRequestErrorToText(resources, errorCode))
                template.setButtonsEnabled(true)
                requestPending = false
            }
        )
    }

    /* ------------------------------------------------------------------------------------------ */

    companion object {

        /**
         * Fragment tag under which show adds the dialog.
         */
        const val TAG: String = "addContactDialog"

        /* Builders ----------------------------------------------------------------------------- */

        fun show(fragmentManager: FragmentManager): AddContactDialog {
            // The new instance is returned so the caller can keep a reference to the dialog being
            // shown.
            return AddContactDialog().also {
                it.show(fragmentManager, TAG)
            }
        }

    }

}
