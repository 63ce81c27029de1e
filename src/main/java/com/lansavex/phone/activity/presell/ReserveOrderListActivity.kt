/*
 * Shows the user's pre-sale orders as a paged list and lets them cancel, pay for or confirm
 * receipt of each order. onCreate wires pull-to-refresh and load-more to loadData, which posts
 * start and limit offsets and either replaces the adapter's rows (start 0) or appends to them. The
 * adapter calls back into this activity through OnOrderChangeListener: cancel and receipt first
 * ask for confirmation, then call the server and update the adapter, while payment hands off to
 * PaymentActivity. Every result path must stop the refresh or load-more animation through
 * endRequest, and onDestroy cancels requests posted with this activity.
 */
package com.lansavex.phone.activity.presell

import android.os.Bundle
import android.os.Handler
import android.widget.ListView
import com.alibaba.fastjson.JSON
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.activity.PaymentActivity
import com.lansavex.phone.adapter.ReserveOrderListAdapter
import com.lansavex.phone.entity.ReserveOrderSummary
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog
import org.jetbrains.anko.startActivity

class ReserveOrderListActivity : BaseActivity(), ReserveOrderListAdapter.OnOrderChangeListener {

    /**
     * Page size sent as "limit": 8, except that onRestart sets it to the shown row count (at least
     * 8), so with 24 rows shown a restart reloads 24 from offset 0. Load-more sets it back to 8; a
     * pull-to-refresh sends whichever value was set last.
     */
    private var limit: Int = 8
    /**
     * Assigned in onCreate before the first loadData, and every callback that reads it runs after
     * that.
     */
    lateinit var mAdapter: ReserveOrderListAdapter

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reserve_orderlist)

        initNavigatorBar("我的预订专区")

        val emptyLayout: EmptyLayout = findViewById(R.id.empty_layout)
        emptyLayout.setEmptyDrawable(R.drawable.icon_empty_orders)
        emptyLayout.setEmptyMessage("好东西要记得多捧场哦!")
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override
            fun onRefresh(it: RefreshLayout) {
                // A refresh always starts at offset 0, so the success handler clears the adapter
                // before adding rows.
                loadData(0)
            }
        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {

                // Offline load-more only stops the spinner and makes no request, unlike loadData,
                // which shows an error view.
                if(!Utils.isNetworkAvailable(this@ReserveOrderListActivity)){
                    endRequest()
                }else {
                    // The offset is the number of rows already held, so the next page continues
                    // after them: with 16 rows and limit 8, start is 16.
                    limit = 8
                    loadData(mAdapter.count)
                }
            }
        })

        mAdapter = ReserveOrderListAdapter(this)
        mAdapter.setOnOrderChangeListener(this)

        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = mAdapter

        // The loading state stays until the first response hides it or replaces it with the empty
        // or error view.
        emptyLayout.showLoading()
        loadData(0)
    }

    override fun onRestart() {
        super.onRestart()

        // reload as many orders as are currently shown
        limit = Math.max(mAdapter.count, 8)
        // Offset 0 clears the adapter, so the same number of rows is fetched fresh when the user
        // returns to this screen.
        loadData(0)
    }

    /**
     * Fetches one page starting at row start. Offset 0 replaces the list and any other offset
     * appends to it, and an empty page marks the end of the data.
     */
    private fun loadData(start: Int) {
        if (!Utils.isNetworkAvailable(this)) {
            // The error view appears after 3000 ms, and showErrorView calls endRequest, so any
            // spinner stops only then.
            Handler().postDelayed({
                showErrorView("请检查您的网络是否开启")
            }, 3000)

            return
        }



        val params = mapOf(
                "start" to start.toString(),
                "limit" to limit.toString()
        )

        OkHttpUtils
                .getInstance()
                .post(this, UrlManager.getPreSellOrders(), params, object : BaseCallback<String>() {
                    override fun onSuccess(responseString: String?) {
                        LogUtils.d("$responseString")
                        // Hides the loading overlay on every HTTP success before parsing.
                        // showEmptyView or showErrorView below may show it again.
                        findViewById<EmptyLayout>(R.id.empty_layout).hide()
                        endRequest()

                        try {
                            // A null body makes !! throw, and the catch below turns that into a
                            // toast.
                            val response = JSON.parseObject(responseString!!)
                            val code = response.getIntValue("code")
                            val msg = response.getString("msg")
                            if (code == 0) {
                                // On the first page, old rows are dropped and the no-more-data
                                // flag is reset, so load-more works again after an earlier end of
                                // list.
                                if (start == 0) {
                                    mAdapter.clear();
                                    findViewById<SmartRefreshLayout>(R.id.refresh_layout).setNoMoreData(false);
                                }

                                val dataObject = response.getJSONObject("data")
                                val orders = dataObject.getJSONArray("orders")
                                // A missing or empty orders array ends paging, so load-more stops
                                // offering further pages.
                                if (orders != null && orders.size > 0) {
                                    val orderList = arrayListOf<ReserveOrderSummary>()
                                    for (item in orders) {
                                        // Each element is serialized back to text and parsed into
                                        // a ReserveOrderSummary.
                                        val o = JSON.parseObject(item.toString(), ReserveOrderSummary::class.java)
                                        orderList.add(o)
                                    }

                                    mAdapter.add(orderList)
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadMoreWithNoMoreData();
                                }

                                // Runs after both the add and the end-of-list branches, so an
                                // empty first page shows the empty view.
                                if (mAdapter.count == 0) {
                                    showEmptyView("好东西要记得多捧场哦!")
                                }
                            } else {
                                // A non-zero code shows the server's msg in the error view instead
                                // of the list.
                                showErrorView(msg)
                            }
                        } catch (e: Exception) {
                            LogUtils.d(e.toString())
                            toast("数据解析错误")
                        }
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        LogUtils.d(e.toString())
                        showErrorView("请求超时")
                    }
                })
    }

    /**
     * Runs only after confirmation. It posts the order number, and on code 0 removes that row. The
     * empty check runs even when the server refuses, in case the list was already empty.
     */
    override fun cancelOrder(summary: ReserveOrderSummary) {

        promptDialog("确定要取消订单？", "确定", "取消") {
            showProgressDialog()
            val params = mapOf(
                    "orderno" to summary.transaction_id
            )

            OkHttpUtils.getInstance()
                    .post(this@ReserveOrderListActivity,
                            UrlManager.cancelPreSellOrder(),
                            params,
                            object : BaseCallback<String>() {
                                override fun onSuccess(responseString: String?) {
                                    LogUtils.d("$responseString")
                                    // Dismissed before parsing, so the progress dialog closes on
                                    // every response, including malformed ones.
                                    dismissProgressDialog()
                                    try {
                                        val response = JSON.parseObject(responseString!!)
                                        val code = response.getIntValue("code")
                                        val msg = response.getString("msg")

                                        if (code == 0) {
                                            mAdapter.removeItem(summary)
                                        } else {
                                            toast(msg)
                                        }
                                        if (mAdapter.count == 0) {
                                            showEmptyView("好东西要记得多捧场哦!")
                                        }
                                    } catch (e: Exception) {
                                        toast(e.message)
                                        LogUtils.d(e.toString())
                                    }
                                }

                                override fun onFailure(code: Int, e: Exception?) {
                                    LogUtils.d(e.toString())
                                    dismissProgressDialog()
                                    toast("请求超时")
                                }
                            })
        }
    }

    /**
     * Passes the order number, the amount and a fixed "2" as extras to PaymentActivity and makes
     * no server call here.
     */
    override fun paymentOrder(summary: ReserveOrderSummary) {
        val pairs = arrayOf("orderNo" to summary.transaction_id,
                "orderMoney" to summary.o_money,
                "orderType" to "2")

        startActivity<PaymentActivity>(*pairs)
    }

    /**
     * Confirms receipt on the server, then updates the passed summary in place rather than
     * reloading the page.
     */
    override fun receiptOrder(summary: ReserveOrderSummary) {
        promptDialog("确定您已收货？", "确定", "取消") {

            showProgressDialog()
            val params = mapOf(
                    "orderno" to summary.transaction_id
            )

            OkHttpUtils
                    .getInstance()
                    .post(this, UrlManager.finishPreSellOrder(), params, object : BaseCallback<String>() {
                        override fun onSuccess(responseString: String?) {
                            LogUtils.d("$responseString")
                            dismissProgressDialog()
                            try {
                                val response = JSON.parseObject(responseString!!)
                                val code = response.getIntValue("code")
                                val msg = response.getString("msg")
                                if (code == 0) {
                                    // The summary is changed directly, and notifyDataSetChanged
                                    // redraws the list to show the new type and status.
                                    summary.type = ReserveOrderListAdapter.S_COMPLETE
                                    summary.o_status = "已完成"
                                    mAdapter.notifyDataSetChanged()
                                } else {
                                    toast(msg)
                                }
                            } catch (e: Exception) {
                                toast(e.message)
                                LogUtils.d(e.toString())
                            }
                        }

                        override fun onFailure(code: Int, e: Exception?) {
                            LogUtils.d(e.toString())
                            dismissProgressDialog()
                            toast("请求超时")
                        }
                    })
        }
    }

    /**
     * Only the confirm listener runs action, and it dismisses the dialog first, so a second
     * confirm tap cannot reach the same dialog.
     */
    private fun promptDialog(contentText: String, confirmText: String, cancelText: String, action: () -> Unit) {
        val dialog = SweetAlertDialog(this)
        dialog.setContentText(contentText)
        dialog.setConfirmText(confirmText)
        dialog.setCancelText(cancelText)
        dialog.setConfirmClickListener {
            dialog.dismiss()
            action()
        }

        dialog.show()
    }

    /**
     * Sets the message before switching to the empty state, then stops any running refresh or
     * load-more.
     */
    internal fun showEmptyView(emptyMsg: String) {
        val emptyLayout: EmptyLayout = findViewById(R.id.empty_layout)
        emptyLayout.setEmptyMessage(emptyMsg)
        findViewById<EmptyLayout>(R.id.empty_layout).showEmpty()

        endRequest()
    }

    /**
     * Same pattern as showEmptyView but for the error state. It also ends the request, so callers
     * need not call endRequest.
     */
    private fun showErrorView(errorMsg: String){
        val emptyLayout:EmptyLayout = findViewById(R.id.empty_layout)
        emptyLayout.setErrorMessage(errorMsg)
        findViewById<EmptyLayout>(R.id.empty_layout).showError()

        endRequest()
    }

    /**
     * Stops both animations whichever one is running, so callers need not track whether a refresh
     * or a load-more started the request.
     */
    private fun endRequest(){
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadMore()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cancels requests posted with this activity, so their callbacks do not touch views after
        // the activity is destroyed.
        OkHttpUtils.getInstance().cancel(this)
    }
}
