/*
 * Lists contacts for one mode, trackables or trackers, chosen by a boolean argument that
 * newInstance sets, in a RecyclerView with an adapter picked per mode. While started, it listens
 * for contact updates from the repo. After each new view it posts one delayed initial fetch, which
 * is passed on as the first load, while pushed updates are passed on as later loads. Each result
 * also shows or hides an empty-state text based on the mode's own list.
 */
package net.torbevan.apps.locatenow.screens

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.screens.adapters.BaseContactsAdapter
import net.torbevan.apps.locatenow.screens.adapters.DetailedTrackableAdapter
import net.torbevan.apps.locatenow.screens.adapters.DetailedTrackerAdapter
import net.torbevan.apps.locatenow.screens.base.BaseAppFragment
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.bricks.Dispatcher
import net.torbevan.entities.ContactRequest
import net.torbevan.utils.makeVisibleOrGone

class DetailedContactsSubfragment : BaseAppFragment()
{
    /**
     * The dispatcher is handed to whichever adapter is built, and it stays null if the app has no
     * matching Dispatcher.
     */
    private var sharedDispatcher: Dispatcher<ContactActionsListener>? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private val handler = Handler()
    /**
     * There is one layout manager per fragment instance, and it is given to a new RecyclerView
     * only when that view has none.
     */
    private val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    /** Set with each new view, until its first load runs. */
    private var firstLoadPending = false
    private val repoContactsListener = object : AppRepo.ContactsListener
    {
        override fun onContactsUpdate(contacts: Contacts)
        {
            // Pushed updates are never treated as the first load.
            onContactsReceived(contacts, false)
        }

        // Live contact requests are ignored in this screen.
        override fun onLiveContactRequest(contactRequest: ContactRequest)
        {
        }
    }
    /**
     * This is read once, and missing arguments or a missing key give false, which means trackables
     * mode.
     */
    private val trackersMode by lazy { arguments?.getBoolean(KEY_MODE_TRACKERS, false) ?: false }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        sharedDispatcher = app.sharedDispatchers[ContactActionsListener::class.java.name] as? Dispatcher<ContactActionsListener>
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.subfrg_contacts_detailed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Trackables mode builds an adapter that also receives the config and the repo, while
        // trackers mode passes only the dispatcher.
        adapter = when (trackersMode)
        {
            false -> DetailedTrackableAdapter(app.config, app.repo, sharedDispatcher)
            true -> DetailedTrackerAdapter(sharedDispatcher)
        }
        view.findViewById<RecyclerView>(R.id.list).apply {
            if (layoutManager == null) layoutManager = this@DetailedContactsSubfragment.layoutManager
            adapter = this@DetailedContactsSubfragment.adapter
        }

        // The flag makes the next onStart post the initial fetch for this view.
        firstLoadPending = true

        val stringResId = if (!trackersMode) R.string.trackables_empty else R.string.trackers_empty
        view.findViewById<TextView>(R.id.empty).setText(stringResId)
    }

    override fun onStart()
    {
        super.onStart()
        app.repo.contactsDispatcher.addListener(repoContactsListener)
        // The first load runs 500 ms after the start. onStop removes it if it has not run yet, and
        // the next start posts it again.
        if (firstLoadPending) handler.postDelayed({
            firstLoadPending = false
            // The repo callback marks this result as the first load.
            app.repo.getContacts { onContactsReceived(it, true) }
        }, 500)
    }

    override fun onStop()
    {
        // A null token removes every pending post, so an initial fetch that has not run yet is
        // dropped while firstLoadPending stays true for the next start.
        handler.removeCallbacksAndMessages(null)
        app.repo.contactsDispatcher.removeListener(repoContactsListener)
        super.onStop()
    }

    /**
     * The adapter gets every result, and the empty text depends only on the mode's list, so
     * trackers mode with 0 trackers and 3 trackables shows the text.
     */
    internal fun onContactsReceived(contacts: Contacts, firstTime: Boolean)
    {
        adapter.setItems(contacts, firstTime)
        val isEmpty = if (!trackersMode) contacts.trackables.isEmpty() else contacts.trackers.isEmpty()
        view!!.findViewById<TextView>(R.id.empty).makeVisibleOrGone(isEmpty)
    }

    companion object
    {
        private const val KEY_MODE_TRACKERS = "trackersMode"

        // The mode is stored in the arguments and read lazily by trackersMode.
        fun newInstance(trackersMode: Boolean) = DetailedContactsSubfragment().apply {
            arguments = Bundle().apply {
                putBoolean(KEY_MODE_TRACKERS, trackersMode)
            }
        }
    }

    /**
     * Assigned in onViewCreated to the adapter for the current mode, and used here only through
     * setItems.
     */
    lateinit private var adapter: BaseContactsAdapter
}
