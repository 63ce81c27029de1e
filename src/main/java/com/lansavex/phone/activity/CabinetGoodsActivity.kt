/*
 * Shows the goods of a nearby vending cabinet in a paged grid, fetched nine at a time using the
 * stored location and an optional sim id. Pull-to-refresh reloads from offset 0, and load-more
 * continues from the adapter's current count. Tapping any item leads through login, unpaid-order
 * and payment-free checks, then a camera permission request, then the QR scanner. When the list is
 * empty, a button reports a stock-out for the current sim. The sim field links the two requests:
 * it comes from the launching intent, each successful load replaces it with the server's deviceId,
 * and the stock-out report sends it.
 */
package com.lansavex.phone.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import com.alibaba.fastjson.JSON
import com.google.zxing.activity.CaptureActivity
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.activity.personal.UserOrdersActivity
import com.lansavex.phone.adapter.CabinetGoodsListAdapter
import com.lansavex.phone.dialog.InputPhoneNumDialog
import com.lansavex.phone.dialog.InputPwdDialog
import com.lansavex.phone.entity.BDLocationEntity
import com.lansavex.phone.entity.GoodsEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.PayNoPassUtils
import com.lansavex.phone.util.SharedPreferencesUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.util.Utils.isNetworkAvailable
import com.lansavex.phone.util.Utils.isShowLoginDialog
import com.lansavex.phone.util.Utils.showLoginDialog
import com.lansavex.phone.util.cabinetDistance
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog
import kotlinx.android.synthetic.main.activity_cabinet_goods.*
import kr.co.namee.permissiongen.PermissionGen
import kr.co.namee.permissiongen.PermissionSuccess

class CabinetGoodsActivity : BaseActivity() {

    private lateinit var adapter: CabinetGoodsListAdapter
    /**
     * Starts empty, is set from the intent extra (null if the key is absent), and is later
     * overwritten by each response's deviceId.
     */
    private var sim: String? = ""
    private val TAG = CabinetGoodsActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cabinet_goods)

        val title = "附近小卖柜定位中"
        initNavigatorBar(title)
        mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_home_address, 0,
                0, 0)
        mTitle.compoundDrawablePadding = 10
        mTitle.gravity = Gravity.CENTER_VERTICAL
        adapter = CabinetGoodsListAdapter(this)
        //接收数据
        // The !! throws if the activity was started with no extras at all, while a missing "sim"
        // key only leaves sim null.
        sim = intent.extras!!.get("sim")?.toString()
        // A refresh asks for offset 0, and a successful response then clears the adapter before
        // adding the new page.
        refresh_layout.setOnRefreshListener{loadData(0)}
        // The offset is the number of items already shown. After two full pages the count is 18,
        // so the next request sends start=18.
        refresh_layout.setOnLoadMoreListener {
            if (!isNetworkAvailable(this)) {
                endRequest()
            } else {
                loadData(adapter.count)
            }
        }
        empty_layout.setShowEmptyButton(true)
        empty_layout.setEmptyButtonClickListener(View.OnClickListener {
            // Reports a stock-out for the cabinet whose id is currently in sim.
            remindReplenish() //提醒补货
        })
        gridView.adapter = adapter

        // Every cell opens the same dialog, and position is not used.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val dialog = SweetAlertDialog(this@CabinetGoodsActivity)
            dialog.setContentText("亲，扫码开门把我拿出来吧")
            dialog.setCancelText("取消")
            dialog.setConfirmText("立即扫码")
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setConfirmClickListener {
                dialog.dismiss()
                startQRCodeWithCheck()
            }
            dialog.show()
        }

        // Shows the loading state before the first page, which loadData later replaces with the
        // list, an empty view or an error.
        empty_layout.showLoading()
        loadData(0)
    }

    /**
     * Reloads the first page whenever the activity comes back after being stopped, so the title
     * and list are fetched again.
     */
    override fun onRestart() {
        super.onRestart()
        loadData(0)
    }

    private fun loadData(start: Int) {
        // With no network, the loading state stays for three seconds and then switches to the
        // error view.
        if (!isNetworkAvailable(this)) {
            empty_layout.showLoading()
            Handler().postDelayed({
                showErrorView("请检查您的网络是否开启")
            }, (3 * 1000).toLong())
        } else {
            // A null stored location means no request is sent and the error view is shown instead.
            val locationEntity: BDLocationEntity? = SharedPreferencesUtils.getInstance()!!.dbLocation
            if (locationEntity != null) {
                // Each page is at most 9 items, and start is the zero-based offset.
                val params = mutableMapOf(
                        "lnt" to locationEntity.mLongitude,
                        "lat" to locationEntity.mLatitude,
                        "start" to start.toString(),
                        "limit" to "9"
                )
                // sim is only sent when it is non-empty. Otherwise the request carries only
                // location and paging.
                if (sim != null && !TextUtils.isEmpty(sim)) {
                    params["sim"] = sim!!
                }
                LogUtils.v(params.toString())
                OkHttpUtils.getInstance().post(this, UrlManager.getGoodsAli(), params, object : BaseCallback<String>() {
                    override fun onFailure(code: Int, e: Exception?) {
                        showErrorView("请求超时")
                    }

                    override fun onSuccess(responseString: String?) {
                        LogUtils.d(responseString)
                        // Stops both spinners before parsing, so they also stop when a parse error
                        // is caught below.
                        endRequest() //关闭刷新
                        try {
                            val response = JSON.parseObject(responseString)
                            val code = response.getIntValue("code")
                            val msg = response.getString("msg")
                            if (code == 0) {
                                // A first-page load clears old items and re-enables load-more,
                                // which an earlier empty page may have turned off.
                                if (start == 0) {
                                    adapter.clear()
                                    refresh_layout.setNoMoreData(false)
                                }
                                val data = response.getJSONObject("data")
                                // Later pages and the stock-out report use this id instead of the
                                // one from the intent.
                                sim = data.getString("deviceId")
                                // Concatenating with "" turns a missing address into the text
                                // "null" instead of failing.
                                val deviceAddress = "" + data["deviceAddress"]
                                val deviceDistance = data["deviceDistance"]
                                // The title now shows the cabinet address followed by the
                                // formatted distance, replacing the placeholder text.
                                mTitle.text = deviceAddress + cabinetDistance(deviceDistance)
                                // An empty deviceId and the literal text "null" are both treated
                                // as no cabinet nearby.
                                if (TextUtils.isEmpty(sim) || "null".equals(sim!!, ignoreCase = true)) {
                                    showEmptyView(R.drawable.icon_empty_cabinet, "哎呀，附近未发现小卖柜")
                                } else {
                                    val goods = data.getJSONArray("goods")
                                    // An empty or absent goods array marks the list as finished.
                                    // For example, after 9 + 4 items the next load-more gets
                                    // nothing and load-more stops.
                                    if (goods != null && goods.size > 0) {
                                        val dataList = JSON.parseArray(goods.toJSONString(), GoodsEntity::class.java)
                                        adapter.add(dataList)
                                    } else {
                                        refresh_layout.finishLoadMoreWithNoMoreData()
                                    }
                                    // Checks the total count, not this page, so an empty later
                                    // page keeps the items already shown.
                                    if (adapter.count == 0) {
                                        showEmptyView(R.drawable.icon_empty, "这里什么都没有～")
                                    } else {
                                        empty_layout.hide()
                                    }
                                }
                            } else {
                                // A non-zero code shows the server's msg in the error view.
                                showErrorView(msg)
                            }
                        } catch (e: Exception) {
                            LogUtils.e(e.toString())
                            showErrorView(e.message ?: e.toString())
                        }
                    }
                })
            } else {
                showErrorView("无法获取定位信息")
            }
        }
    }

    /**
     * If isShowLoginDialog returns true, nothing more happens here. Otherwise a progress dialog
     * stays up until the unpaid-order check calls back.
     */
    private fun startQRCodeWithCheck() {
        if (!isShowLoginDialog(this, InputPwdDialog.FROM_HOME)) {
            showProgressDialog()
            PayNoPassUtils.getInstance().getNotPayOrder(this, object : PayNoPassUtils.PayNoPassCallback {
                override fun callback(resultCode: Int, msg: Array<String>) {
                    dismissProgressDialog()
                    // Each result code leads to a different next step. Any code not listed only
                    // dismisses the progress dialog.
                    when (resultCode) {
                        17 -> {
                            SweetAlertDialog(this@CabinetGoodsActivity)
                                    .setContentText("使用小卖柜前，您需要开通至少一项小额免密服务")
                                    .setConfirmText("去开通")
                                    .setCancelText("取消")
                                    .setConfirmClickListener {
                                        it.dismiss()
                                        startActivity(Intent(this@CabinetGoodsActivity, PaymentActivity::class.java))
                                    }.apply {
                                        setCancelable(true)
                                        setCanceledOnTouchOutside(true)
                                    }.show()
                        }
                        -2 -> toast(msg[0])
                        -1 -> showLoginDialog(this@CabinetGoodsActivity, InputPwdDialog.FROM_HOME)
                        // Request code 100 must match the @PermissionSuccess annotation on
                        // startQRCode, because that is how the scanner is opened after the
                        // permission is granted.
                        0 -> PermissionGen.with(this@CabinetGoodsActivity).addRequestCode(PERMISSI_REQUESTCODE_CAMERA)
                                .permissions("android.permission.CAMERA").request()
                        1 -> {
                            //有待结算的订单
                            val dialog = SweetAlertDialog(this@CabinetGoodsActivity)
                            dialog.setContentText("你有一单木有结算哦！\n快去结算再拿拿拿~")
                            dialog.setConfirmText("去结算")
                            dialog.setConfirmClickListener{
                                dialog.dismissWithAnimation()
                                startActivity(Intent(this@CabinetGoodsActivity, UserOrdersActivity::class.java))
                            }
                            dialog.setCancelable(true)
                            dialog.setCanceledOnTouchOutside(true)
                            dialog.show()
                            // The button style is applied after show().
                            dialog.setConfirmButtonStyle()
                        }
                    }
                }
            })
        }
    }

    /**
     * Each branch is checked in order: network, then login, then the report itself. A user who is
     * not logged in gets a login dialog and must tap the button again afterwards.
     */
    private fun remindReplenish() {
        if (!isNetworkAvailable(this)) {
            toast("请检查您的网络是否开启")
        } else if (!Utils.isLogin()) {
            if (TextUtils.isEmpty(SharedPreferencesUtils.getInstance()!!.phone)) {
                // No stored phone number means the phone-number dialog opens. Otherwise the
                // password dialog opens for the stored number.
                InputPhoneNumDialog(this, InputPwdDialog.FROM_HOME).show()
            } else {
                InputPwdDialog(this, SharedPreferencesUtils.getInstance()!!.phone, InputPwdDialog.FROM_HOME).show()
            }
        } else {
            // Sends whatever sim holds now, which may be the intent value or the last deviceId
            // received.
            val params = mapOf("sim" to sim)
            OkHttpUtils.getInstance().post(this, UrlManager.stockOutReport(), params, object : BaseCallback<String>() {
                override fun onFailure(code: Int, e: Exception?) {
                    toast("请求超时")
                }

                override fun onSuccess(responseString: String?) {
                    LogUtils.d(responseString)
                    try {
                        val response = JSON.parseObject(responseString)
                        val code = response.getIntValue("code")
                        val msg = response.getString("msg")
                        if (code == 0) {
                            val dialog = SweetAlertDialog(this@CabinetGoodsActivity)
                            dialog.setContentText("感谢提醒,我们会尽快补货")
                            dialog.setConfirmText("我知道了")
                            dialog.setConfirmClickListener {
                                dialog.dismissWithAnimation()
                            }
                            dialog.show()
                            dialog.setConfirmButtonStyle()
                        } else {
                            toast(msg)
                        }
                    } catch (e: Exception) {
                        LogUtils.d(e.toString())
                        toast("参数解析错误")
                    }

                }
            })
        }
    }

    /**
     * The drawable is only replaced when the id is positive, and the message only when it is
     * non-null. Otherwise the empty layout keeps its previous values.
     */
    private fun showEmptyView(drawableResId: Int, emptyMsg: String?) {
        if (drawableResId > 0) {
            empty_layout.setEmptyDrawable(drawableResId)
        }
        if (emptyMsg != null) {
            empty_layout.setEmptyMessage(emptyMsg)
        }
        // The button text, colour and background are set after showEmpty().
        empty_layout.showEmpty()
        empty_layout.setEmptyButtonText("提醒补货")
        empty_layout.setEmptyButtonTextColor(Color.WHITE)
        empty_layout.setEmptyButtonBackgroundRes(R.drawable.btn_recharge_bg)
    }

    /**
     * Also ends both spinners, so every failure path leaves the refresh layout idle.
     */
    private fun showErrorView(errorMsg: String) {
        empty_layout.setShowErrorButton(true)
        empty_layout.setErrorMessage(errorMsg)
        empty_layout.showError()
        endRequest()
    }

    private fun endRequest() {
        refresh_layout.finishRefresh(true)
        refresh_layout.finishLoadMore(true)
    }

    /**
     * Reached through PermissionGen once the camera permission for request code 100 is granted,
     * not called directly in this class.
     */
    @PermissionSuccess(requestCode = PERMISSI_REQUESTCODE_CAMERA)
    private fun startQRCode() {
        val intent = Intent(this, CaptureActivity::class.java)
        startActivity(intent)
    }

    /**
     * Hands the result to PermissionGen, which matches the request code to the annotated method.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending HTTP requests started with this activity, and the payment check, are cancelled
        // through their helpers.
        OkHttpUtils.getInstance().cancel(this)
        PayNoPassUtils.getInstance().cancel()
    }

    companion object {
        private const val PERMISSI_REQUESTCODE_CAMERA = 100
    }
}
