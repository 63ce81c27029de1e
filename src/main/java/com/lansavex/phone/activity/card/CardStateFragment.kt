/*
 * Shows a fixed list of notice texts in a ListView. onCreateView inflates the layout, then
 * onViewCreated finds the list and calls loadData, which binds the texts through a SimpleAdapter.
 */
package com.lansavex.phone.activity.card

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter
import com.lansavex.phone.R

class CardStateFragment : Fragment() {

    private var mListView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_card_state, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if list_view is missing or is not a ListView.
        mListView = view.findViewById(R.id.list_view) as ListView

        loadData()
    }

    private fun loadData() {

        // Each row is a one-entry map under the key "TXT", which is the key the adapter reads.
        val dataList = mutableListOf<Map<String, String>>()

        dataList.add(mapOf("TXT" to "亲情卡用于社区示例商铺刷卡消费，请妥善保管"))
        dataList.add(mapOf("TXT" to "亲情卡与您的账户绑定，绑定后可永久使用"))
        dataList.add(mapOf("TXT" to "刷卡消费时，会从您的账户中进行扣款，您可以进行账户余额充值"))
        dataList.add(mapOf("TXT" to "如亲情卡丢失，可在App上点击已绑定的卡进行解绑操作，解绑后该卡无法用于开门购物"))
        dataList.add(mapOf("TXT" to "亲情卡最多可绑定3张"))
        dataList.add(mapOf("TXT" to "最终解释权归示例商铺所有"))
        dataList.add(mapOf("TXT" to "如有疑问，可拨打客服电话：400-000-0000"))

        // The two arrays pair up by index, so "TXT" fills detail_label in each item_card_state
        // row.
        val mAdapter = SimpleAdapter(activity, dataList, R.layout.item_card_state, arrayOf("TXT"), intArrayOf(R.id.detail_label))

        mListView?.adapter = mAdapter

    }


    companion object {

        /**
         * Returns a new fragment on each call, with no arguments set.
         */
        fun getInstance(): CardStateFragment {
            return CardStateFragment()
        }
    }
}
