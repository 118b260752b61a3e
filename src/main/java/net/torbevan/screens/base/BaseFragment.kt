package net.torbevan.screens.base

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    /**
     * Hides the soft keyboard shown for the focused view, or for this fragment's view.
     */
    fun hideKeyboard() {
        val focused = activity?.currentFocus ?: view ?: return
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(focused.windowToken, 0)
    }
}
