package net.torbevan.screens.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import net.torbevan.screens.templates.base.BaseTemplate

/**
 * A dialog whose view is the template's view (see getTemplate) with the layoutResId content in it,
 * or the bare layoutResId content when there is no template.
 */
abstract class BaseDialogFragment : DialogFragment() {

    companion object {
        /** Boolean argument: true makes the window background transparent. */
        private const val ARG_WINDOW_BG_NONE = "windowBgNone"
    }

    open var layoutResId: Int? = null

    var rootView: View? = null
        private set

    private var template: BaseTemplate? = null

    open fun getTemplate(): BaseTemplate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments?.getBoolean(ARG_WINDOW_BG_NONE) == true) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        template = getTemplate()
        rootView = template?.createView(layoutResId, inflater, container, savedInstanceState)
            ?: layoutResId?.let { inflater.inflate(it, container, false) }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // The window is sized once the dialog is shown, which super.onStart does.
        template?.let { dialog?.window?.setLayout(it.getWidth(), it.getHeight()) }
    }

    /**
     * Hides the soft keyboard shown for the focused view of the dialog, or for its root view.
     */
    fun hideKeyboard() {
        val focused = dialog?.currentFocus ?: rootView ?: return
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(focused.windowToken, 0)
    }
}
