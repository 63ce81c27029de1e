/*
 * Lists pre-sell cabinets fetched from the server and lets the user pick one, which is returned to
 * the host ReserveCabinetActivity as an activity result. onAttach captures the host, onCreate
 * reads the currently selected device id, and onViewCreated wires up the list, pull-to-refresh and
 * the error retry button before starting the first load. On success, initView refills the
 * CabinetListAdapter and setItemChecked marks the row that matches the current selection.
 * Throughout, EmptyLayout switches between the loading, empty and error states.
 */
package com.lansavex.phone.activity.presell

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.R
import com.lansavex.phone.activity.presell.ReserveCabinetActivity.CabinetListAdapter
import com.lansavex.phone.entity.ReserveCabinetEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.SharedPreferencesUtils
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener

import org.jetbrains.anko.find
import org.jetbrains.anko.onItemClick

class BoughtCabinetFragment : Fragment() {
    private lateinit var mEmptyLayout: EmptyLayout
    private lateinit var mRefreshLayout: SmartRefreshLayout
    private lateinit var mListView: ListView
    private var mAdapter: CabinetListAdapter? = null
    /**
     * This is set in onAttach. The cast there throws ClassCastException if the fragment is
     * attached to any other context.
     */
    private var activity: ReserveCabinetActivity? = null
    /**
     * Holds the device id of the current selection, taken from the "device_id" argument; it stays
     * empty when that argument is absent.
     */
    private var sim = ""

    companion object {
        fun newInstance(args: Bundle): BoughtCabinetFragment {
            val fragment = BoughtCabinetFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity = context as ReserveCabinetActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            if (containsKey("device_id")) {
                // toString turns whatever type was stored into text, so it can be compared with
                // entity.deviceid.
                sim = get("device_id").toString()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reserve_cabinet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The area selector row in the inflated layout is not used here, so it is hidden.
        view.find<RelativeLayout>(R.id.area_layout).visibility = View.GONE
        mRefreshLayout = view.find(R.id.refreshLayout)
        mEmptyLayout = view.find(R.id.empty_layout)
        mListView = view.find(R.id.list_view)
        mRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadData()
            }
        })

        // The adapter is built only after onAttach has set activity, and the !! depends on that
        // lifecycle order.
        mAdapter = CabinetListAdapter(activity!!)
        mListView.adapter = mAdapter
        mListView.onItemClick { _, _, i, _ ->
            val cabinetEntity = mAdapter!!.getItem(i)
            val data = Intent()
            data.putExtra("device", cabinetEntity)
            // The chosen entity travels in the "device" extra.
            activity!!.setResult(Activity.RESULT_OK, data)
            activity!!.back()
        }

        mEmptyLayout.setShowErrorButton(true)
        mEmptyLayout.setErrorButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mEmptyLayout.showLoading()
                loadData()
            }
        })
        mEmptyLayout.showLoading()
        loadData()
    }

    private fun loadData() {
        val params = mutableMapOf("type" to "2")
        // Coordinates are added only when a stored location exists; otherwise the request carries
        // only "type".
        SharedPreferencesUtils.getInstance().dbLocation?.let {
            params.put("lnt", it.mLongitude)
            params.put("lat", it.mLatitude)
        }
        OkHttpUtils.getInstance().post(this, UrlManager.getPreSellDevices(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                LogUtils.d(e.toString())
                showErrorView(R.drawable.icon_empty_cabinet3, "请求超时")
            }

            override fun onSuccess(responseString: String?) {
                LogUtils.d("$responseString")
                // The overlay is hidden and the refresh stopped before parsing, so a parse failure
                // still ends up in showErrorView through the catch below.
                mEmptyLayout.hide()
                endRequest()
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    // Only code 0 counts as success; any other code shows the server's msg as the
                    // error text.
                    if (code == 0) {
                        val data = response.getJSONObject("data")
                        initView(data)
                    } else {
                        showErrorView(R.drawable.icon_empty_cabinet3, msg)
                    }
                } catch (e: Exception) {
                    showErrorView(R.drawable.icon_empty_cabinet3, e.toString())
                    LogUtils.e(e.toString())
                }
            }
        })
    }

    private fun initView(data: JSONObject) {
        // Clearing first makes a refresh replace the old rows instead of appending to them.
        mAdapter!!.clear()
        data.getJSONArray("devices")?.let {
            // A missing or empty devices array leaves the adapter empty, which leads to the empty
            // view a few lines below.
            if (it.size > 0) {
                // Each element is serialized back to a string and then parsed into a
                // ReserveCabinetEntity.
                mAdapter!!.add(it.map { JSON.parseObject(it.toString(), ReserveCabinetEntity::class.java) })
            }
        }
        setItemChecked()
        if (mAdapter!!.count == 0) {
            showEmptyView(R.drawable.icon_empty_cabinet2, "暂无货柜记录")
        }
    }

    private fun setItemChecked() {
        if (mAdapter!!.count == 0) {
            return
        }
        // Old checks are cleared so that, after a refresh with no match, no row stays checked.
        // Only the first row whose deviceid equals sim is checked; for example, if sim is "A1" and
        // rows 2 and 5 both have "A1", only row 2 is checked.
        mListView.clearChoices()
        for (i in 0 until mAdapter!!.count) {
            val entity = mAdapter!!.getItem(i)
            if (entity.deviceid == sim) {
                mListView.setItemChecked(i, true)
                break
            }
        }
    }

    private fun endRequest() {
        mRefreshLayout.finishRefresh()
    }

    /**
     * Both callers pass a drawable, so the default is used only if a future caller omits it.
     * endRequest also stops the refresh indicator.
     */
    private fun showEmptyView(drawableRes: Int = R.drawable.icon_empty, emptyMsg: String) {
        mEmptyLayout.setEmptyDrawable(drawableRes)
        mEmptyLayout.setEmptyMessage(emptyMsg)
        mEmptyLayout.showEmpty()
        endRequest()
    }

    private fun showErrorView(drawableRes: Int = R.drawable.icon_error, errorMsg: String) {
        // The retry button is turned on again every time, so each error state offers a reload.
        mEmptyLayout.setShowErrorButton(true)
        mEmptyLayout.setErrorDrawable(drawableRes)
        mEmptyLayout.setErrorMessage(errorMsg)
        mEmptyLayout.showError()
        endRequest()
    }

    override fun onDetach() {
        super.onDetach()
        // Asks OkHttpUtils to cancel the requests this fragment posted, so their callbacks are not
        // left to touch views after the fragment has detached.
        OkHttpUtils.getInstance().cancel(this)
    }
}
