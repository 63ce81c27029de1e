/*
 * Lets the user choose the presale pickup cabinet. ReserveActivity starts it for a result, with the
 * current cabinet as the "device" extra when it has one. Two swipeable pages under a tab indicator
 * list the cabinets the user bought from (BoughtCabinetFragment) and those of an area
 * (AreaCabinetFragment); both get the current cabinet's id as their "device_id" argument to check
 * its row, and both return the tapped cabinet as "device" with RESULT_OK through this host.
 */
package com.lansavex.phone.activity.presell

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.adapter.CommonAdapter
import com.lansavex.phone.constant.Constant
import com.lansavex.phone.entity.ReserveCabinetEntity
import com.lansavex.phone.mActivity.presell.AreaCabinetFragment
import com.lansavex.phone.util.cabinetDistance
import com.lansavex.phone.widget.viewpagerindicator.RVPIndicator

class ReserveCabinetActivity : BaseActivity() {

    /**
     * Page order: the bought-from cabinets first, then the cabinets by area; it must stay in step
     * with the tab titles.
     */
    private val fragments = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reserve_cabinet)

        initNavigatorBar("选择取货点")

        init()
    }

    private fun init() {
        // ReserveActivity passes the current cabinet as "device"; the fragments read only its id,
        // as "device_id".
        var deviceId: String? = null
        if (intent.hasExtra("device")) {
            deviceId = (intent.extras.get("device") as ReserveCabinetEntity).deviceid
        }
        fragments.add(BoughtCabinetFragment.newInstance(deviceArgs(deviceId)))
        fragments.add(AreaCabinetFragment.newInstance(deviceArgs(deviceId)))

        findViewById<RVPIndicator>(R.id.tabIndicator).setTitleList(listOf("买过的柜子", "按地区选择"))

        findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getCount(): Int = fragments.size
        }
        findViewById<RVPIndicator>(R.id.tabIndicator).setViewPager(findViewById(R.id.viewPager), 0)
    }

    private fun deviceArgs(deviceId: String?): Bundle {
        val args = Bundle()
        if (deviceId != null) {
            args.putString(Constant.KEY_DEVICE_ID, deviceId)
        }
        return args
    }

    /**
     * The cabinet rows of both pages: name, address and distance. The list checks the current
     * cabinet's row, which then shows its activated background.
     */
    class CabinetListAdapter(activity: Activity) : CommonAdapter<ReserveCabinetEntity>(activity) {

        override fun getItemResLayout(): Int = R.layout.item_reserve_cabinet

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: inflater.inflate(itemResLayout, parent, false)
            val entity = getItem(position)
            view.findViewById<TextView>(R.id.name_label).text = entity.d_name
            view.findViewById<TextView>(R.id.address_label).text = entity.d_address
            view.findViewById<TextView>(R.id.distance_label).text = cabinetDistance(entity.distance)
            return view
        }
    }
}
