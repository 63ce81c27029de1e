/*
 * Confirms a presale deposit order. onCreate reads the chosen cabinet, the sku string and the
 * pickup time from the intent. loadData posts them to the confirm-order endpoint, and initView
 * fills in the address, the goods list and the total. Tapping submit runs submitOrderCheck, which
 * fetches the device's time window and compares the server time with the end time. Only then does
 * submitOrder create the order and open PaymentActivity. deviceid, skus and areaid are set once in
 * onCreate and reused by all three requests.
 */
package com.lansavex.phone.activity.presell

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.activity.PaymentActivity
import com.lansavex.phone.adapter.ReserveOrderGoodsItemAdapter
import com.lansavex.phone.dialog.ReserveRulesDialog
import com.lansavex.phone.entity.ReserveCabinetEntity
import com.lansavex.phone.entity.ReserveGoodsEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.supertextview.SuperTextView
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog
import kotlinx.android.synthetic.main.activity_reserve_orderinfo.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * 付定金确认订单页面
 */
class ReserveOrderInfoActivity : BaseActivity() {

    /**
     * Stays empty unless a non-null "device" extra is present, and submitOrderCheck refuses to
     * continue while it is empty.
     */
    private var deviceid = ""
    private var skus = ""
    /**
     * Built as province, city and area ids followed by "-0", so provid 11, cityid 1101 and areaid
     * 110105 give "11-1101-110105-0".
     */
    private var areaid = ""
    /**
     * Pickup time from the intent, shown by initView; submitOrderCheck later replaces that label
     * text with the server's gtime.
     */
    private var gtime = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reserve_orderinfo)
        initNavigatorBar("订单信息")

        // 获取设备id
        if (intent.hasExtra("device")) {
            if (intent.extras.get("device") != null) {
                // The "device" extra must be a ReserveCabinetEntity parcelable for this typed read
                // to succeed.
                val cabinetEntity: ReserveCabinetEntity = intent.getParcelableExtra("device")
                deviceid = cabinetEntity.deviceid
                areaid = "${cabinetEntity.d_provid}-${cabinetEntity.d_cityid}-${cabinetEntity.d_areaid}-0"
            }
        }

        if (intent.hasExtra("skus")) {
            if (intent.extras.get("skus") != null) {
                // toString is applied to whatever object is stored, so the request sends its
                // string form.
                skus = intent.extras.get("skus").toString()
            }
        }


        pickup_label.setRightImageViewClickListener(object : SuperTextView.OnRightImageViewClickListener{
            override fun onClickListener(it: ImageView) {
                // The pickup label's right icon opens the rules dialog with type 3, while the
                // disclaimer link below uses the default type 2.
                alertDialog(3)
            }
        })


        // 免责说明
        disclaimer_label.setRightTvClickListener(object : SuperTextView.OnRightTvClickListener{
            override fun onClickListener() {
                alertDialog()
            }
        })


        if (intent.hasExtra("gtime")) {
            if (intent.extras.get("gtime") != null) {
                gtime = intent.extras.get("gtime").toString()
            }
        }


        submit.onClick {
            submitOrderCheck()
        }

        // Runs last because the request parameters read the fields filled in above.
        loadData()
    }


    /**
     * 加载部分数据
     */
    private fun loadData() {
        showProgressDialog()

        val params = mapOf("deviceid" to deviceid,
                "skus" to skus,
                "areaid" to areaid)

        // The activity is passed as the first argument here, the same object handed to cancel in
        // onDestroy.
        OkHttpUtils.getInstance().post(this, UrlManager.confirmOrder(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                dismissProgressDialog()
                toast("请求超时")
                LogUtils.d("$e")
            }

            override fun onSuccess(responseString: String?) {
                dismissProgressDialog()
                try {

                    // Unparseable text, or a response with no data object, lands in the catch.
                    // Code 0 means success, and any other code shows the server's msg.
                    val result: JSONObject = JSON.parseObject(responseString)
                    val code: Int = result.getIntValue("code")
                    val msg = result.getString("msg")
                    if (code == 0) {
                        val data = result.getJSONObject("data")
                        initView(data)
                    } else {
                        toast(msg)
                    }

                } catch (e: Exception) {
                    LogUtils.d("$e")
                    toast("数据解析错误")
                }
            }

        })
    }


    /**
     * 初始化界面数据等
     */
    private fun initView(data: JSONObject) {

        // A missing data object dims submit to alpha 50 of 255 and blocks taps, so no order can be
        // sent.
        if (data == null) {
            toast("获取数据失败")
            val background = submit.background
            background.alpha = 50
            submit.isClickable = false
            return
        }

        // 地址
        address_label.text = data.getString("d_name")

        val dataList: MutableList<ReserveGoodsEntity> = mutableListOf()

        val skus: JSONArray? = data.getJSONArray("skus")
        if (null != skus && skus.size > 0) {
            // Each array element is re-serialised to text and parsed again into a
            // ReserveGoodsEntity, keeping the server's order.
            skus.forEachIndexed { index, any ->
                val entity = JSON.parseObject(any.toString(), ReserveGoodsEntity::class.java)
                dataList.add(entity)
            }
        }


        // 商品listview
        val mAdapter = ReserveOrderGoodsItemAdapter(this, dataList)
        listView.setAdapter(mAdapter)




        // 取货时间
        time_label.setRightString(gtime)

        // 总价
        total_price_label.text = "¥${data.getString("totalMoney")}"

        // 提交按钮
        if (mAdapter.count == 0) {
            // Submit is enabled only when the adapter holds at least one item; an empty list dims
            // it to alpha 50 and makes it unclickable.
            val background = submit.background
            background.alpha = 50
            submit.isClickable = false
        } else {
            val background = submit.background
            background.alpha = 255
            submit.isClickable = true
        }

    }


    /**
     * 提交商品订单,
     */
    fun submitOrder() {
        showProgressDialog()

        // Sends the same three parameters as loadData, so the order matches what the confirm page
        // showed.
        val params = mapOf("deviceid" to deviceid,
                "skus" to skus,
                "areaid" to areaid)

        OkHttpUtils.getInstance().post(this, UrlManager.insertPreSellOrder(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                dismissProgressDialog()
                toast("请求超时")
                LogUtils.d("$e")
            }

            override fun onSuccess(responseString: String?) {
                dismissProgressDialog()
                try {
                    val result: JSONObject = JSON.parseObject(responseString)
                    val code: Int = result.getIntValue("code")
                    val msg = result.getString("msg")
                    if (code == 0) {
                        val data = result.getJSONObject("data")
                        val payid = data.getString("orderno")
                        val paymoney = data.getString("pay_money")
                        // Order number and pay_money come from the response, and orderType "2" is
                        // passed along with them to the payment screen.
                        startActivity<PaymentActivity>("orderNo" to payid, "orderMoney" to paymoney, "orderType" to "2")
                    } else {
                        toast(msg)
                    }

                } catch (e: Exception) {
                    toast("数据格式错误")
                    LogUtils.d("$e")
                }
            }

        })

    }


    /**
     * 时间检测
     */
    private fun submitOrderCheck() {


        // Without a cabinet no time window can be fetched, so the order flow stops here.
        if (TextUtils.isEmpty(deviceid)) {
            toast("没有选择柜子")
            return
        }

        // The device id is sent under the key "sim".
        val params = mapOf("sim" to deviceid)
        showProgressDialog()
        OkHttpUtils.getInstance().post(this, UrlManager.getDeviceDueTime(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                dismissProgressDialog()
                toast("请求超时")
            }

            override fun onSuccess(responseString: String) {
                LogUtils.d(responseString)

                dismissProgressDialog()
                try {
                    val result: JSONObject = JSON.parseObject(responseString)
                    val code: Int = result.getIntValue("code")
                    val msg = result.getString("msg")
                    if (code == 0) {
                        val data = result.getJSONObject("data")
                        val stime = data.get("stime")
                        val petime = data.get("etime")
                        // This local gtime shadows the field, so the field keeps the intent's
                        // value while the label below uses the server's.
                        val gtime = data.get("gtime")
                        val systime = data.get("systime")

                        // When compareTime returns true for the server time against etime, the
                        // order counts as past today's cutoff. The label then shows next-day
                        // pickup and the user must confirm before submitOrder runs. Otherwise the
                        // label shows today and the order is submitted at once.
                        val compareResult = Utils.compareTime(systime.toString(), petime.toString())
                        if (compareResult) {
                            time_label.setRightString("明日(或下个工作日)$gtime")
                            showDialog("已超过今天的预订截止时间，如果继续预订，明天(或下个工作日)才能送货哦~", "继续预订", "取消"){
                                submitOrder()
                            }
                        } else {
                            time_label.setRightString("今日$gtime")
                            submitOrder()
                        }

                    } else {
                        toast(msg)
                    }

                } catch (e: Exception) {
                    toast("数据解析错误")
                }
            }

        })

    }



    /**
     * 确认/取消对话框，点击确认后执行 block
     */
    fun showDialog(_contentText: String?, _okText:String?, _cancelText: String?, block: (() -> Unit)?) {
        // The dialog cannot be dismissed by back or an outside tap. Confirm dismisses it and then
        // runs block. Cancel only animates it away, so nothing is submitted.
        val dialog = SweetAlertDialog(this)
        dialog.contentText = _contentText
        dialog.confirmText = _okText
        dialog.cancelText = _cancelText
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setConfirmClickListener(object : SweetAlertDialog.OnSweetClickListener {
            override fun onClick(it: SweetAlertDialog) {
                dialog.dismiss()
                block?.invoke()
            }
        })
        dialog.setCancelClickListener(object : SweetAlertDialog.OnSweetClickListener {
            override fun onClick(it: SweetAlertDialog) {
                dialog.dismissWithAnimation()
            }
        })
        dialog.show()
    }


    /**
     * 特别提醒
     */
    private fun alertDialog(alertType: Int = 2) {

        // alertType defaults to 2 for the disclaimer, and the pickup icon passes 3.
        val dialog = ReserveRulesDialog(this@ReserveOrderInfoActivity, alertType)
        dialog.show()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels the work posted with this activity after super.onDestroy has run.
        OkHttpUtils.getInstance().cancel(this)
    }


}
