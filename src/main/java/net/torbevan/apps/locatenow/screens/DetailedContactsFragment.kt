/*
 * Shows two tabs, trackables and trackers, over a ViewPager2 whose swiping is disabled, so pages
 * change only through the tab strip. TabLayoutMediator builds each tab's custom title and subtitle
 * view from tabContent by position. The add button dispatches onAdd to the listeners of a shared
 * dispatcher that is fetched from the app on attach. A page-change callback registered from
 * onStart to onStop keeps the add button's visibility in step with the current page.
 */
package net.torbevan.apps.locatenow.screens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.adapters.DetailedContactsPagerAdapter
import net.torbevan.apps.locatenow.screens.base.BaseAppFragment
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.bricks.Dispatcher
import net.torbevan.utils.Logger
import net.torbevan.utils.makeVisibleOrGone

class DetailedContactsFragment : BaseAppFragment()
{
    /**
     * This is null when the app has no Dispatcher under this key, and then the add button does
     * nothing.
     */
    private var sharedDispatcher: Dispatcher<ContactActionsListener>? = null
    override val useLiveService: Boolean = true
    /**
     * There is one entry per page, looked up by tab position, so a page position past the end of
     * this list makes the mediator throw.
     */
    private val tabContent = listOf(
            TabContent(R.string.trackables_title, R.string.trackables_subtitle),
            TabContent(R.string.trackers_title, R.string.trackers_subtitle)
    )

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        sharedDispatcher = app.sharedDispatchers[ContactActionsListener::class.java.name] as? Dispatcher<ContactActionsListener>
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.frg_contacts_detailed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        adapter = DetailedContactsPagerAdapter(this)
        view.findViewById<ViewPager2>(R.id.pager).apply {
            adapter = this@DetailedContactsFragment.adapter
            currentItem = 0
            overScrollMode = View.OVER_SCROLL_NEVER
            // Page changes come only from the tabs.
            isUserInputEnabled = false
        }

        // attach() creates one tab per adapter item and calls the lambda once for each position to
        // fill its custom view.
        TabLayoutMediator(view.findViewById(R.id.tabs), view.findViewById(R.id.pager))
        { tab, position ->
            val content = tabContent[position]
            tab.setCustomView(R.layout.tab)
            tab.customView?.run {
                findViewById<TextView>(R.id.title).text = getString(content.titleResId)
                findViewById<TextView>(R.id.subtitle).text = getString(content.subtitleResId)
            }
        }.attach()

        view.findViewById<ImageButton>(R.id.addButton).setOnClickListener {
            sharedDispatcher?.run {
                dispatch { it.onAdd() }
            }
        }
        // Closing defers to the activity's back handling.
        view.findViewById<ImageButton>(R.id.closeButton).setOnClickListener { activity?.onBackPressed() }

        // This sets the initial visibility, because the page callback is only registered from
        // onStart.
        updateUi()
    }

    override fun onStart()
    {
        super.onStart()
        // It is registered here and removed in onStop, so visibility follows page changes only
        // while the fragment is started.
        view!!.findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(pagerChangeCallback)
    }

    override fun onStop()
    {
        super.onStop()
        view!!.findViewById<ViewPager2>(R.id.pager).unregisterOnPageChangeCallback(pagerChangeCallback)
    }

    /**
     * With page 0 current the button is visible, and after the tabs select page 1 the callback
     * runs this and hides it.
     */
    private fun updateUi()
    {
        // only shown in trackables
        view!!.findViewById<ImageButton>(R.id.addButton).makeVisibleOrGone(view!!.findViewById<ViewPager2>(R.id.pager).currentItem == 0)
    }

    private data class TabContent(@StringRes val titleResId: Int, @StringRes val subtitleResId: Int)

    /**
     * Logs the selected item's title and returns true, which reports the item as consumed.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean
    {
        Logger.log(item.title.toString())
        return true
    }

    companion object
    {
        @JvmField
        val TAG = "detailedContacts"

        fun newInstance() = DetailedContactsFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * This property is initialized when the fragment is constructed, so it exists before onStart
     * registers it.
     */
    private val pagerChangeCallback = object : ViewPager2.OnPageChangeCallback()
    {
        override fun onPageSelected(position: Int)
        {
            super.onPageSelected(position)
            updateUi()
        }
    }

    /**
     * Assigned in onViewCreated, and reading it before then throws.
     */
    lateinit private var adapter: DetailedContactsPagerAdapter
}
