/*
 * Shows one kind of red packet, selected by the "flag" argument, as a list that loads from the
 * server in pages of 10 through RedPacketsAdapter. onCreate reads the flag and builds the adapter.
 * onViewCreated then wires pull-to-refresh and load-more and starts the first load. Each response
 * either replaces the rows (offset 0) or appends to them, and switches EmptyLayout between list,
 * empty and error states. Requests are tagged with the fragment so onDetach can cancel them, and
 * newInstance packs the arguments into a Bundle.
 */
package com.lansavex.phone.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.R
import com.lansavex.phone.activity.personal.UserRedPackets
import com.lansavex.phone.adapter.RedPacketsAdapter
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout

class RedPacketsFragment : Fragment() {

    private lateinit var mRefreshLayout: SmartRefreshLayout
    private lateinit var mEmptyLayout: EmptyLayout
    private lateinit var adapter: RedPacketsAdapter
    /**
     * This default is always replaced in onCreate by the "flag" argument.
     */
    private var flag: String = UserRedPackets.RedPackets.notuse.flag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no arguments or no "flag" entry. Any stored type works,
        // because the value is turned into a string.
        flag = arguments!!.get("flag")!!.toString()
        // The adapter is created before the view exists, so the load-more listener can read its
        // count from the first callback on.
        adapter = RedPacketsAdapter(activity!!, ArrayList<JSONObject>(), flag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_redpackets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRefreshLayout = view.findViewById(R.id.refreshLayout) as SmartRefreshLayout
        // A refresh reloads from offset 0. Load-more uses the current row count as the offset, so
        // with 20 rows shown the next request asks for start=20.
        mRefreshLayout.setOnRefreshListener { refreshData(0) }
        mRefreshLayout.setOnLoadMoreListener {
            refreshData(adapter.count)
        }
        mEmptyLayout = view.findViewById(R.id.emptyLayout) as EmptyLayout
        val listview = view.findViewById(R.id.listView) as ListView
        listview.adapter = adapter

        mEmptyLayout.showLoading()
        refreshData(0)
    }

    private fun refreshData(start: Int, refreshDataCallback: RefreshDataCallback? = null) {
        // With no network the loading view stays for 3 seconds, and then the error view replaces
        // it and stops the refresh indicators.
        if (!Utils.isNetworkAvailable(activity)) {
            mEmptyLayout.showLoading()
            Handler().postDelayed(Runnable {
                showErrorView("请检查您的网络是否开启")
            }, 3000)
        } else {
            // The server gets the packet type, a row offset and a fixed page size of 10.
            val params = mapOf(
                "type" to flag,
                "start" to start.toString(),
                "limit" to 10.toString()
            )
            OkHttpUtils.getInstance()
                .post(this, UrlManager.myRedPacket(), params, object : BaseCallback<String>() {
                    override fun onFailure(code: Int, e: Exception?) {
                        showErrorView("请求超时")
                    }

                    override fun onSuccess(responseString: String?) {
                        LogUtils.d(responseString)
                        // The indicators stop before parsing, so they end whether the response
                        // succeeds, fails or cannot be parsed.
                        endRequest()
                        try {
                            val response = JSON.parseObject(responseString)
                            val code = response.getIntValue("code")
                            val msg = response.getString("msg")
                            if (code == 0) {
                                // A refresh drops the old rows and clears the no-more-data state,
                                // so load-more works again after the user reached the end.
                                if (start == 0) {
                                    adapter.clear()
                                    mRefreshLayout.setNoMoreData(false)
                                }
                                val data = response.getJSONObject("data")
                                val redpackets = data.getJSONArray("mypacket")
                                // Only an empty or missing array marks the end. A page shorter
                                // than 10 rows still lets the user load more.
                                if (redpackets != null && redpackets.size > 0) {
                                    val list =
                                        JSON.parseArray(redpackets.toJSONString(), JSONObject::class.java)
                                    adapter.add(list)
                                } else {
                                    mRefreshLayout.finishLoadMoreWithNoMoreData()
                                }
                                // The empty view appears only when no rows remain after this
                                // response, so an empty extra page keeps the existing rows
                                // visible.
                                if (adapter.count == 0) {
                                    showEmptyView(R.drawable.icon_empty_redpackets, "暂时没有券哦~")
                                } else {
                                    mEmptyLayout.hide()
                                }
                            } else {
                                showErrorView(msg)
                            }
                        } catch (e: Exception) {
                            LogUtils.e(e.toString())
                            showErrorView(e.message ?: e.toString())
                        }
                    }
                })
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels pending requests tagged with this fragment, so their callbacks do not reach
        // views of a detached fragment.
        OkHttpUtils.getInstance().cancel(this)
    }

    private fun showEmptyView(emptyDrawable: Int, emptyMessage: String?) {
        // A zero drawable id or a null message leaves the layout's current drawable or text in
        // place.
        if (emptyDrawable > 0) {
            mEmptyLayout.setEmptyDrawable(emptyDrawable)
        }
        if (emptyMessage != null) {
            mEmptyLayout.setEmptyMessage(emptyMessage)
        }
        mEmptyLayout.showEmpty()
    }

    private fun showErrorView(errorMsg: String) {
        mEmptyLayout.setShowErrorButton(true)
        mEmptyLayout.setErrorMessage(errorMsg)
        mEmptyLayout.showError()
        // Error paths also stop both indicators, as a successful response does.
        endRequest()
    }

    private fun endRequest() {
        mRefreshLayout.finishRefresh(true)
        mRefreshLayout.finishLoadMore(true)
    }

    companion object {
        private val TAG = RedPacketsFragment::class.java
        fun newInstance(vararg params: Pair<String, Any>): RedPacketsFragment {
            val fragment = RedPacketsFragment()
            val args: Bundle = Bundle()
            for (pair in params) {
                val value = pair.second
                // Int, String, Float and Boolean values go in with their own put calls, and any
                // other value is stored through toString.
                when (value) {
                    is Int -> args.putInt(pair.first, value)
                    is String -> args.putString(pair.first, value)
                    is Float -> args.putFloat(pair.first, value)
                    is Boolean -> args.putBoolean(pair.first, value)
                    else -> args.putString(pair.first, value.toString())
                }
            }
            fragment.arguments = args
            return fragment
        }
    }

    interface RefreshDataCallback {
        fun refreshComplete(number: Int)
    }

}
