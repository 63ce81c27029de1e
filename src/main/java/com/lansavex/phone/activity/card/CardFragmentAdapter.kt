/*
 * Feeds a ViewPager from a list of fragments that the caller sets, or builds up with add and
 * remove. getItemPosition always answers POSITION_NONE, so each notifyDataSetChanged destroys and
 * recreates every page. instantiateItem then hands the shared card list to each CardListFragment
 * and asks it to refresh.
 */
package com.lansavex.phone.activity.card

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.view.ViewGroup

class CardFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * Stays null until setFragments or add is called, and getCount treats null as zero pages.
     */
    private var fragments: MutableList<Fragment>? = null
    private var datas: ArrayList<String>? = null

    override fun getItem(position: Int) = fragments!![position]

    override fun getCount()= fragments?.size ?: 0

    override fun getItemPosition(obj: Any?): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup?, position: Int): Any {
        val value = super.instantiateItem(container, position)
        if (value is CardListFragment) {
            value.setCardList(datas)
            value.refreshData()
        }
        return value
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show up after
     * notifyDataSetChanged.
     */
    fun setFragments(fragments: MutableList<Fragment>) {
        this.fragments = fragments
    }

    fun setDatas(_datas: ArrayList<String>) {
        datas = _datas
    }

    /**
     * An index at or beyond the size is ignored rather than removed.
     */
    fun remove(index: Int) {
        if (fragments != null) {
            if (fragments!!.size > index) {
                fragments!!.removeAt(index)
            }
        }
    }

    /**
     * The list is created on first use. The index must be between 0 and the current size.
     */
    fun add(index: Int, element: Fragment) {
        if (fragments == null) {
            fragments = ArrayList()
        }
        fragments!!.add(index, element)
    }

    fun add(element: Fragment) {
        if (fragments == null) {
            fragments = ArrayList()
        }
        fragments!!.add(element)
    }
}
