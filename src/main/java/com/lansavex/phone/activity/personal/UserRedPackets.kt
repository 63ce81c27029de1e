/*
 * Shows the user's red packets as three swipeable pages with a tab indicator above them. Each page
 * is a RedPacketsFragment, created lazily and given a "flag" argument taken from the RedPackets
 * enum. init puts the fragments into a list in tab order, hands that list to an inline pager
 * adapter, and then binds the indicator to the pager starting on page 0.
 */
package com.lansavex.phone.activity.personal

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.ViewGroup

import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.fragment.RedPacketsFragment
import com.lansavex.phone.widget.viewpagerindicator.RVPIndicator

import java.util.ArrayList

class UserRedPackets : BaseActivity() {
    /**
     * The order here is the page order, because getItem indexes this list directly, so it must
     * stay in step with the three tab titles.
     */
    private val fragments = ArrayList<Fragment>()
    private val notuseFragment: RedPacketsFragment by lazy {
        RedPacketsFragment.newInstance("flag" to RedPackets.notuse.flag)
    }

    private val isuseFragment: RedPacketsFragment by lazy {
        RedPacketsFragment.newInstance("flag" to RedPackets.isuse.flag)
    }
    private val isdueFragment: RedPacketsFragment by lazy {
        RedPacketsFragment.newInstance("flag" to RedPackets.isdue.flag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_redpackets)

        initNavigatorBar("我的红包")

        init()
    }

    private fun init() {
        fragments.add(notuseFragment)
        fragments.add(isuseFragment)
        fragments.add(isdueFragment)

        findViewById<RVPIndicator>(R.id.tabIndicator)
                .setTitleList(listOf("未使用", "已使用", "已过期"))

        findViewById<ViewPager>(R.id.viewPager).apply {
            // With a limit of 2 and only three pages, every fragment stays alive once it is
            // created, so swiping between tabs never destroys one.
            offscreenPageLimit = 2
            adapter = object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment = fragments[position]

                override fun getCount(): Int = fragments.size

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    return super.instantiateItem(container, position)
                }

                // Returning POSITION_NONE makes the pager treat every item as removed whenever
                // notifyDataSetChanged is called, so all of them are rebuilt.
                override fun getItemPosition(`object`: Any?): Int {
                    return PagerAdapter.POSITION_NONE
                }
            }
        }
        // This runs after the adapter is assigned, and the 0 makes the first tab, 未使用, the
        // starting selection.
        findViewById<RVPIndicator>(R.id.tabIndicator).setViewPager(findViewById(R.id.viewPager), 0)
    }

    /**
     * Each flag string is what the matching fragment receives under the "flag" key.
     */
    enum class RedPackets(var flag: String) {
        notuse("notuse"),
        isuse("isuse"),
        isdue("isdue")
    }
}
