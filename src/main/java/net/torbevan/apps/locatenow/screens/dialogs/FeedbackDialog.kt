/*
 * Collects feedback text and an optional log upload in a wide templated dialog. getTemplate builds
 * the template once with a cancel button and a send button, then caches it. On send, the input is
 * checked, a progress dialog appears and the buttons are disabled. Next, the log is uploaded if
 * its box is ticked and the feedback is sent. On success a thank-you snackbar appears on the
 * parent and the dialog closes; on failure the buttons are enabled again and the codes go to
 * processApiResponse.
 */
package net.torbevan.apps.locatenow.screens.dialogs

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppDialogFragment
import net.torbevan.apps.locatenow.screens.dialogs.templates.WideDialogTemplate
import net.torbevan.apps.locatenow.utils.AppViewUtils
import net.torbevan.screens.components.DialogButtonBar
import net.torbevan.screens.templates.base.BaseTemplate
import net.torbevan.utils.Logger
import net.torbevan.utils.ViewUtils

class FeedbackDialog : BaseAppDialogFragment() {

    companion object {
        const val TAG = "feedbackDialog"

        /**
         * Sent in place of the message when the text is blank but the log box is ticked.
         */
        private const val MSG_LOG_ONLY = "(log uploaded)"

        fun show(fragmentManager: FragmentManager): FeedbackDialog {
            val dlg = FeedbackDialog()
            dlg.show(fragmentManager, TAG)
            return dlg
        }
    }

    override var layoutResId: Int? = R.layout.dlg_feedback

    private fun getInput() = view?.findViewById<EditText>(R.id.input)

    private lateinit var template: WideDialogTemplate

    /**
     * Returns null while the fragment has no context, so a later call can still build and cache
     * the template.
     */
    override fun getTemplate(): BaseTemplate? {
        if (this::template.isInitialized)
            return template

        val ctx = this.context ?: return null

        template = WideDialogTemplate().apply {
            setTitle(getText(R.string.feedback))
            setSubtitle(getText(R.string.feedback_note))

            val cancelText = ctx.getString(R.string.cancel)
            val sendText = ctx.getString(R.string.action_send)

            setButtonsOnce(listOf(
                DialogButtonBar.ButtonItem(cancelText, ::dismiss),
                DialogButtonBar.ButtonItem(sendText, ::onSendClick)
            ))
        }
        return template
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isCancelable = true
    }

    private fun onSendClick() {
        hideKeyboard()

        var message: String? = getInput()?.text?.toString()

        // Rejects the send only when the text is blank and the log box is unticked; for example, "
        // " with the box ticked passes and sends MSG_LOG_ONLY.
        if (message.isNullOrBlank() && !view!!.findViewById<CheckBox>(R.id.logsCheckbox).isChecked) {
            rootView?.let {
                AppViewUtils.showSnackbar(it, getString(R.string.error_feedback_none))
            }
            return
        }

        if (message.isNullOrBlank())
            message = MSG_LOG_ONLY

        ProgressDialog.show(childFragmentManager, false)
        // Blocks a second send while the request is pending; only the failure callback enables the
        // buttons again.
        template.setButtonsEnabled(false)

        val attachLog = view!!.findViewById<CheckBox>(R.id.logsCheckbox).isChecked
        if (attachLog)
            // The log upload is a separate call, and the feedback is sent whatever its outcome.
            app.apiManager.uploadLog(Logger.getLog(requireContext()))

        app.apiManager.sendFeedback(message, {
            ProgressDialog.hide()

            // Shown on the parent's view because this dialog dismisses itself right after.
            getParent()?.view?.let { parentView ->
                AppViewUtils.showSnackbar(parentView, getString(R.string.thankyou), ViewUtils.DURATION_MSG_SHORT)
            }

            dismiss()
        }, { code, errorCode ->
            ProgressDialog.hide()
            template.setButtonsEnabled(true)

            processApiResponse(code, errorCode)
        })
    }


}
