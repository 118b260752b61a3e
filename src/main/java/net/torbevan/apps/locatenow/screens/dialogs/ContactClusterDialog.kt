/*
 * Shows a group of telemetry clients as a horizontal list in a small floating dialog and reports
 * which one the user taps. The static show packs the items into the fragment arguments, and the
 * lazy items property reads them back when the view is built. The window is styled in
 * onCreateView, the list adapter is bound in onViewCreated, and the window is sized and offset in
 * onStart. A tap in the adapter goes through listListener to this dialog's dispatcher, and then
 * the dialog dismisses itself.
 */
package net.torbevan.apps.locatenow.screens.dialogs

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.screens.adapters.ClusterContactListAdapter
import net.torbevan.bricks.Dispatcher
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.SystemUtils

class ContactClusterDialog : DialogFragment() {

    companion object {
        const val TAG = "contactClusterDialog"

        private const val KEY_ITEMS = "items"

        /**
         * Value in dp; onStart converts it to pixels and uses it as the window's y offset.
         */
        private const val OFFSET_Y = -20f
        private const val ELEVATION = 2f

        fun show(fragmentManager: FragmentManager, items: List<ITelemetryClient>): ContactClusterDialog {
            val dlg = ContactClusterDialog()

            val args = Bundle()
            // Copied into an ArrayList because putSerializable needs a Serializable value, which
            // the List interface does not guarantee.
            args.putSerializable(KEY_ITEMS, ArrayList(items))
            dlg.arguments = args

            dlg.show(fragmentManager, TAG)
            return dlg
        }
    }

    /**
     * Read on first access, after show has set the arguments; this requires the arguments to hold
     * the items key.
     */
    private val items by lazy { arguments?.getSerializable(KEY_ITEMS) as ArrayList<ITelemetryClient> }

    interface Listener {
        fun onSelect(item: ITelemetryClient)
    }

    /**
     * Callers register a Listener here to receive the selected client.
     */
    val dispatcher = Dispatcher<Listener>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.let { window ->
            if (SystemUtils.atLeastLollipop22()) {
                window.setBackgroundDrawableResource(R.drawable.bg_contactcluster_list)
                window.setClipToOutline(true)
                window.setElevation(0f)
            } else {
                window.setBackgroundDrawableResource(R.color.colorIdleBg)
            }

            // Dimming is turned off so the content behind the dialog stays fully visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0f)
            window.setTransitionBackgroundFadeDuration(0)
            // The dialog exists only from here on, so its animations are set here.
            window.attributes.windowAnimations = R.style.dialog
        }
        return inflater.inflate(R.layout.dlg_contact_cluster, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<RecyclerView>(R.id.list)

        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        adapter.items = items

        isCancelable = true
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.let { window ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                window.setElevation(ELEVATION)
            }

            window.setLayout(resources.getDimensionPixelSize(R.dimen.contactcluster_list_width),
                             resources.getDimensionPixelSize(R.dimen.contactcluster_list_height))

            val params = window.attributes
            params.y = ResourceUtils.dpToPx(resources, OFFSET_Y).toInt()
            window.attributes = params
        }
    }

    /**
     * Declared before adapter because property initializers run top to bottom; if adapter came
     * first, addListener would get a listListener that is not yet initialized.
     */
    private val listListener = object : ClusterContactListAdapter.Listener {
        override fun onItemSelect(item: ITelemetryClient) {
            dispatcher.dispatch { it.onSelect(item) }
            // Listeners are notified before dismissal, while the dialog is still attached.
            dismiss()
        }
    }

    private val adapter = ClusterContactListAdapter().also {
        it.dispatcher.addListener(listListener)
    }

}
