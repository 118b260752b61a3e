/*
 * Backs a two-page pager of DetailedContactsSubfragment instances, creating page 1 with true and
 * page 0 with false.
 */
package net.torbevan.apps.locatenow.screens.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import net.torbevan.apps.locatenow.screens.DetailedContactsSubfragment

class DetailedContactsPagerAdapter(parentFragment: Fragment): FragmentStateAdapter(parentFragment) {

    override fun getItemCount(): Int {
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        // Positions other than 0 and 1 yield a plain empty Fragment, which getItemCount keeps from
        // being requested.
        return when (position) {
            1 -> DetailedContactsSubfragment.newInstance(true)
            0 -> DetailedContactsSubfragment.newInstance(false)
            else -> Fragment()
        }
    }
}
