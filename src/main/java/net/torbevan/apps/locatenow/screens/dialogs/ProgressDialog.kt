package net.torbevan.apps.locatenow.screens.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import net.torbevan.apps.locatenow.R

class ProgressDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.dlg_progress, container, false)
                    .also {
                        dialog?.window?.setBackgroundDrawableResource(R.color.colorOverlayBg)
                        // Without arguments the dialog cannot be cancelled.
                        isCancelable = arguments?.getBoolean(KEY_CANCELLABLE) ?: false
                    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog the fragment manager restores after the activity is recreated is the one
        // show() and hide() reach from then on.
        instance = this
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        private const val KEY_CANCELLABLE = "cancellable"

        // Single shared instance, created on the first show or restored with the activity
        private var instance: ProgressDialog? = null

        fun show(fragmentManager: FragmentManager, cancellable: Boolean) {
            // The single instance is dismissed and shown again instead of being replaced.
            instance?.dismiss()
            if (instance == null) {
                instance = ProgressDialog()
            }
            // Each call sets its own cancellable flag.
            instance?.apply {
                val args = Bundle()
                args.putBoolean(KEY_CANCELLABLE, cancellable)
                arguments = args
            }
            instance?.show(fragmentManager, "progressDialog")
        }

        fun hide() {
            // Does nothing before the first show().
            instance?.dismiss()
        }
    }

}
