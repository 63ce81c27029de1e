/*
 * Drives a pre-order screen where the user picks a pickup cabinet, fills a cart from that
 * cabinet's goods and starts an order. On start, the device location comes from a bound
 * AddressService; the coordinates (or later only the chosen cabinet's sim) go to the presell index
 * request, whose response fills the cabinet entity and the list adapter. Plus and minus taps
 * arrive through ReserveListAdapter.ModifyCountInterface, change the count on the shared goods
 * entity, keep cacheGoodsList and the totals in step, and animate the row buttons. Ordering runs a
 * chain of steps: checkPayOrders, then reserveCheckTime, then reserve, which opens
 * ReserveOrderInfoActivity.
 */
package com.lansavex.phone.activity.presell

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.activity.AddressService
import com.lansavex.phone.adapter.ReserveListAdapter
import com.lansavex.phone.entity.ReserveCabinetEntity
import com.lansavex.phone.entity.ReserveGoodsEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.anim.BaseViewAnimator
import com.lansavex.phone.widget.anim.SetIntRightAnimator
import com.lansavex.phone.widget.anim.SetOutRightAnimator
import com.lansavex.phone.widget.anim.YoYo
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog

import java.text.DecimalFormat

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor

class ReserveActivity : BaseActivity(), ReserveListAdapter.ModifyCountInterface {

    /**
     * Image view inside the lazily built goods image dialog; it is set only when that dialog is
     * first built.
     */
    private var mGoodImage: ImageView? = null
    /**
     * Goods image dialog, built once on first use by showImageDialog and reused afterwards.
     */
    private var dialog: Dialog? = null

    // cacheGoodsList 购物车
    var cacheGoodsList: ArrayList<ReserveGoodsEntity> = ArrayList()
    private val decimalFormat = DecimalFormat("0.00")
    /**
     * Current pickup cabinet; null until the index response or a returned cabinet sets it. Its
     * deviceid is sent as "sim" in requests.
     */
    var cabinetEntity: ReserveCabinetEntity? = null
    /**
     * Set in onServiceConnected and cleared in onDestroy; non-null means the service is bound and
     * loadData can go straight to a new location attempt.
     */
    private var service: AddressService? = null
    /**
     * Set when bindService is called and cleared in onDestroy, so a binding still waiting for its
     * connection is unbound too.
     */
    private var bound = false
    /**
     * Handle to the last button animation, kept so onDestroy can stop it.
     */
    private var rope: YoYo.YoYoString? = null
    private lateinit var mAdapter: ReserveListAdapter
    /**
     * Outcome of the most recent location callback.
     */
    private var hasLocation: Boolean = false
    /**
     * Request code for choosing a cabinet; onActivityResult matches results against it.
     */
    val REQ_CABINET = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reserve)
        initNavigatorBar("商品预订")
        findViewById<TextView>(R.id.reserve_label).setOnClickListener {
            startActivity<ReserveOrderListActivity>()
        }

        // Switching the cabinet while the cart holds goods first asks for confirmation, because a
        // different cabinet clears the cart in resetDataWithCabinet. The current cabinet is passed
        // as "device" whenever one is known.
        findViewById<TextView>(R.id.cabinet_label).onClick {
            if (cacheGoodsList != null && cacheGoodsList.size > 0) {
                showDialog("切换取货点后，已选择的商品信息将清空。", "继续", "取消") {
                    if (cabinetEntity != null) {
                        startActivityForResult<ReserveCabinetActivity>(REQ_CABINET, "device" to cabinetEntity!!)
                    } else {
                        startActivityForResult<ReserveCabinetActivity>(REQ_CABINET)
                    }
                }
            } else if (cabinetEntity != null) {
                startActivityForResult<ReserveCabinetActivity>(REQ_CABINET, "device" to cabinetEntity!!)
            } else {
                startActivityForResult<ReserveCabinetActivity>(REQ_CABINET)
            }
        }

        // 下单
        findViewById<Button>(R.id.reserve_btn).onClick {
            checkPayOrders()
        }

        // The activity registers itself as the count listener, so plus and minus taps in list rows
        // come back to doIncrease and doDecrease.
        mAdapter = ReserveListAdapter(this)
        mAdapter.setModifyCountInterface(this)
        findViewById<ListView>(R.id.listView).adapter = mAdapter
        // Tapping a row opens the enlarged product image for that row's sku_img.
        findViewById<ListView>(R.id.listView).setOnItemClickListener({ _, _, position, _ ->
            val goodsEntity: ReserveGoodsEntity = mAdapter.getItem(position)
            showImageDialog(goodsEntity.sku_img)
        })

        findViewById<EmptyLayout>(R.id.empty_layout).setShowErrorButton(true)
        // The error view's button restarts the whole load, location included.
        findViewById<EmptyLayout>(R.id.empty_layout).setErrorButtonClickListener {
            showEmptyView("请稍后...", "正在搜索附近的取货点")
            loadData()
        }

        showEmptyView("请稍后...", "正在搜索附近的取货点")
        loadData()

    }

    override fun onStart() {
        super.onStart()
        // Drawable alpha runs from 0 to 255, so 20 leaves the tips background almost transparent.
        // This is set on every onStart.
        findViewById<TextView>(R.id.tips).background.alpha = 20// 设置背景的透明度
    }

    /**
     * Starts the location-first load. On the first call the service is bound, and
     * onServiceConnected continues the chain. Once bound, a new location attempt starts directly.
     * With no network, the error view appears after a 3 second delay.
     */
    private fun loadData() {
        if (Utils.isNetworkAvailable(this)) {
            if (service != null) {
                retryLocation()
            } else {
                val addressService = Intent(this, AddressService::class.java)
                bindService(addressService, this.conn, Context.BIND_AUTO_CREATE)
                bound = true
            }
        } else {
            showEmptyView("请稍后...", "正在搜索附近的取货点")
            Handler().postDelayed({ showErrorView("请检查您的网络是否开启") }, 3000L)
        }
    }

    /**
     * Fetches the cabinet and goods for the current cabinet's sim plus optional coordinates. Both
     * coordinates default to empty strings, which is how resetDataWithCabinet asks by cabinet
     * alone. A response with code 0 goes to initView. A non-zero code shows its msg, and any parse
     * failure shows a generic error.
     */
    private fun requestPageData(longitude: String = "", latitude: String = "") {
        if (Utils.isNetworkAvailable(this)) {
            val params = mapOf(
                    "sim" to objectToString(cabinetEntity?.deviceid),
                    "lnt" to longitude,
                    "lat" to latitude)
            OkHttpUtils.getInstance().post(this, UrlManager.presellIndex(), params, object : BaseCallback<String>() {
                override fun onFailure(code: Int, e: Exception?) {
                    showErrorView("请求超时")
                }

                override fun onSuccess(responseString: String) {
                    LogUtils.d(responseString)
                    // The empty layout is hidden before parsing; every failure branch below brings
                    // it back through showErrorView.
                    findViewById<EmptyLayout>(R.id.empty_layout).hide()

                    try {
                        val response = JSON.parseObject(responseString)
                        val code = response.getIntValue("code")
                        val msg = response.getString("msg")
                        if (code == 0) {
                            val data = response.getJSONObject("data")
                            initView(data)
                        } else {
                            showErrorView(msg)
                        }
                    } catch (e: Exception) {
                        showErrorView("数据解析错误")
                    }

                }
            })
        } else {
            Handler().postDelayed({ showErrorView("请检查您的网络是否可用") }, 3000L)
        }
    }

    /**
     * First step of placing an order. It fetches the count of unpaid orders and the allowed
     * maximum. With waitpaycount 3 and max_order_count 3, 3 >= 3 blocks the order and offers a
     * link to the order list. With a count of 2, the chain continues to reserveCheckTime. The
     * progress dialog stays up across that hand-off.
     */
    private fun checkPayOrders() {
        showProgressDialog()
        OkHttpUtils.getInstance().post(this, UrlManager.waitPayOrders(), null, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                LogUtils.d(e.toString())
                dismissProgressDialog()
                toast("请求超时")
            }

            override fun onSuccess(responseString: String) {
                LogUtils.d(responseString)
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    if (code == 0) {
                        val data = response.getJSONObject("data")
                        val waitpaycount = data.getIntValue("waitpaycount")
                        val maxOrderCount = data.getIntValue("max_order_count")
                        if (waitpaycount >= maxOrderCount) {
                            dismissProgressDialog()
                            showDialog("您当前的未支付订单过多，\n请及时支付", "去付款", "取消") {
                                startActivity<ReserveOrderListActivity>()
                            }

                        } else {
                            // The progress dialog is left open here; reserveCheckTime shows it
                            // again and dismisses it when its own response arrives.
                            reserveCheckTime()
                        }

                    } else {
                        dismissProgressDialog()
                        toast(msg)
                    }
                } catch (e: Exception) {
                    dismissProgressDialog()
                    toast(e.message)
                }

            }
        })
    }

    /**
     * Needs a cabinet with a non-empty deviceid and stops with a toast otherwise. It asks the
     * server for the device's times. When Utils.compareTime(systime, etime) is true, the user must
     * confirm reserving for the next day; otherwise reserve runs with the same-day prefix. Either
     * way gtime is passed on inside the label.
     */
    internal fun reserveCheckTime() {
        if (TextUtils.isEmpty(objectToString(cabinetEntity?.deviceid))) {
            toast("没有选择柜子")
            return
        }
        val params = mapOf("sim" to objectToString(cabinetEntity?.deviceid))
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
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    if (code == 0) {
                        val data = response.getJSONObject("data")
                        val stime = data["stime"]
                        val etime = data["etime"]
                        val gtime = data["gtime"]
                        val systime = data["systime"]
                        val result = Utils.compareTime(systime.toString(), etime.toString())
                        if (result) {
                            showDialog("已超过今天的预订截止时间，如果继续预订，明天(或下个工作日)才能送货哦~", "继续预订", "取消") { reserve("明日(或下个工作日)$gtime") }
                        } else {
                            reserve("今日$gtime")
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
     * Rebuilds the page from the index data. A non-empty "area" replaces cabinetEntity with the
     * server's cabinet, keeping the old d_name when the server's is empty. A non-empty "list" is
     * parsed into ReserveGoodsEntity items for the adapter. An empty list shows the "no goods"
     * view, and a missing area shows the "no nearby cabinet" view.
     */
    private fun initView(data: JSONObject?) {
        if (data == null) {
            showErrorView("数据异常")
            return
        }
        // The adapter is cleared before the new list is added, so repeated loads do not stack
        // rows.
        mAdapter.clear()

        val area: JSONObject? = data!!.getJSONObject("area")
        if (area != null && area.size > 0) {
            val ptips = area.getString("ptips")//公告
            findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tips).setText(ptips)
            val d_name = if (TextUtils.isEmpty(area.getString("d_name"))) { objectToString(cabinetEntity?.d_name) } else { area.getString("d_name") }
            cabinetEntity = ReserveCabinetEntity(
                    area.getString("deviceid"),
                    d_name,
                    area.getString("d_address"),
                    "",
                    area.getString("d_provid"),
                    area.getString("d_cityid"),
                    area.getString("d_areaid")
            )
            val list: JSONArray? = data.getJSONArray("list")
            if (list != null && list.size > 0) {
                mAdapter.add(list.map { it -> JSON.parseObject(it.toString(), ReserveGoodsEntity::class.java) })
                // No pickAddress is given to setViewStatus elsewhere in the count handlers, so
                // only here and in the empty and error views does the cabinet label text change.
                setViewStatus(true, d_name)
            } else {
                showEmptyView("暂无商品", d_name!!)
            }
        } else {
            showEmptyView("未发现附近的取货点", "选择取货的小卖柜")
        }

    }

    /**
     * Encodes the cart as skuid_count pairs joined by "=". For example, sku A with count 2 and sku
     * B with count 1 give "A_2=B_1". This string goes with the cabinet and the pickup time label
     * to ReserveOrderInfoActivity. It does nothing when no cabinet is set.
     */
    internal fun reserve(gtime: String?) {
        if (cabinetEntity == null) {
            return
        }

        val buffer = StringBuffer()
        if (cacheGoodsList != null) {
            for ((index, entity) in cacheGoodsList.withIndex()) {
                buffer.append(entity.skuid + "_" + entity.count)
                if (index != (cacheGoodsList.size - 1)) {
                    buffer.append("=")
                }

            }
        }

        startActivity<ReserveOrderInfoActivity>(
                "device" to cabinetEntity!!,
                "skus" to buffer.toString(),
                "gtime" to gtime)

    }

    /**
     * Refuses the tap once the cart already holds 20 units. Otherwise it raises the shared
     * entity's count, adds the entity to the cart if missing, and refreshes the totals. On the 0
     * to 1 step, the minus button slides in and the list refresh waits for onAnimationEnd; later
     * steps refresh at once.
     */
    override fun doIncrease(childPosition: Int, decreaseBtn: Button, showCountView: TextView?, increaseBtn: Button) {
        if (isMaxTotalNum()) return

        val info = mAdapter.getItem(childPosition)
        info.count++
        showCountView!!.text = "" + info.count
        addGoods(info)

        findViewById<TextView>(R.id.total_num_label).text = "" + totalNum()
        findViewById<TextView>(R.id.total_price_label).text = "¥" + totalPrice()

        setViewStatus(true)
        if (info.count == 1) {
            decreaseBtn.visibility = View.VISIBLE
            // Slides the minus button from the plus button's x position to 0.
            startAnim(decreaseBtn, SetIntRightAnimator(increaseBtn.getX(), 0f), animatorListener)
        } else {
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Ignores taps at count 0. When the count reaches 0, removeGoods drops the entity from the
     * cart, the count text is hidden, and the minus button slides out toward the plus button. The
     * list is then refreshed when the animation ends. Higher counts refresh immediately.
     */
    override fun doDecrease(childPosition: Int, decreaseBtn: Button, showCountView: TextView?, increaseBtn: Button) {
        val info = mAdapter.getItem(childPosition)
        if (info.count == 0) {
            return
        }

        info.count--
        showCountView!!.text = "" + info.count
        removeGoods(info)

        findViewById<TextView>(R.id.total_num_label).text = "" + totalNum()
        findViewById<TextView>(R.id.total_price_label).text = "¥" + totalPrice()

        setViewStatus(true)
        if (info.count == 0) {
            showCountView.visibility = View.INVISIBLE
            decreaseBtn.visibility = View.VISIBLE
            // End position is the plus button's x minus half its width.
            startAnim(decreaseBtn, SetOutRightAnimator(0f, increaseBtn.getX() - increaseBtn.getWidth() / 2), animatorListener)
        } else {
            mAdapter.notifyDataSetChanged()
        }

    }

    // 优化：可将结果保存到全局变量中，在数量更新后再更新数据结果
    private fun totalNum(): Int {
        var num = 0
        if (cacheGoodsList.isNotEmpty()) {
            for (goods: ReserveGoodsEntity in cacheGoodsList) {
                num += goods.count
            }
        }
        return num
    }

    /**
     * The cap counts units across all skus, not rows. A cart of 12 and 8 units already reaches 20
     * and blocks any further increase.
     */
    private fun isMaxTotalNum(): Boolean {
        if (totalNum() >= 20) {
            toast("单笔订单的商品总数不能超过20")
            return true
        }
        return false
    }

    // 优化：可将结果保存到全局变量中，在数量更新后再更新数据结果
    private fun totalPrice(): String {
        var price = 0f
        if (cacheGoodsList.isNotEmpty()) {
            for (goods: ReserveGoodsEntity in cacheGoodsList) {
                price += (goods.count * goods.presell_price.toFloat())
            }
        }
        return decimalFormat.format(price)
    }

    //添加或更新购物车选项，已定义同一个对象（skuId或名字相同）,这用skuId区分
    private fun addGoods(goodsEntity: ReserveGoodsEntity) {
        var hasElement = false
        if (cacheGoodsList.isEmpty()) {
            hasElement = false
        } else {
            for (item: ReserveGoodsEntity in cacheGoodsList) {
                if (item.skuid == goodsEntity.skuid) {
                    hasElement = true
                }
            }
        }

        if (!hasElement) {
            cacheGoodsList.add(goodsEntity)
        }
    }

    //移除选项
    private fun removeGoods(goodsEntity: ReserveGoodsEntity) {
        // Only a count of 0 removes the entity; any other count leaves the cart unchanged.
        if (goodsEntity.count == 0) {
            cacheGoodsList.remove(goodsEntity)
        }

    }

    /**
     * Shared by both button animations; it refreshes the list only after an animation finishes, so
     * rows are rebound once the movement is over.
     */
    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            mAdapter.notifyDataSetChanged()
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    private val conn = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            LogUtils.d("onServiceDisconnected -->")
        }

        // Keeps the bound service, calls endLocation on it, then starts a fresh location attempt
        // through retryLocation.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            LogUtils.d("onServiceConnected -->")
            this@ReserveActivity.service = (binder as AddressService.AddressBinder).service
            this@ReserveActivity.service!!.endLocation()
            retryLocation()
        }
    }

    /**
     * The callback stores the outcome and, on success, requests the page with the coordinates as
     * strings; a failed location shows the error view. It does nothing while the service is
     * unbound.
     */
    private fun retryLocation() {
        if (this.service != null) {
            service!!.startLocation(object: AddressService.IRequestCallback {
                override fun callback(_hasLocation: Boolean, longitude: Double, latitude: Double) {
                    hasLocation = _hasLocation
                    if (hasLocation) {
                        requestPageData(longitude.toString(), latitude.toString())
                    } else {
                        showErrorView("定位失败")
                    }
                }
            })
        }
    }

    /**
     * Clears the cart, the list and both total labels before switching to the new cabinet, then
     * reloads by sim alone without coordinates. _sim itself is not read here.
     */
    private fun resetDataWithCabinet(_sim: String, _cabinetEntity: ReserveCabinetEntity?) {
        cacheGoodsList.clear()
        mAdapter.clear()
        findViewById<TextView>(R.id.total_num_label).text = "0"
        findViewById<TextView>(R.id.total_price_label).text = "¥0.00"
        cabinetEntity = _cabinetEntity
        requestPageData()
    }

    /**
     * Handles the cabinet picker result. A returned cabinet with an empty deviceid, or one
     * different from the current one, resets everything. Picking the same cabinet keeps the cart.
     * A result with no cabinet turns the page to its disabled state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQ_CABINET -> {
                    var _cabinetEntity: ReserveCabinetEntity? = null
                    if (data != null && data.hasExtra("device")) {
                        if (data.extras.get("device") != null) {
                            _cabinetEntity = data.extras.get("device") as ReserveCabinetEntity
                        }
                    }

                    if (_cabinetEntity != null) {
                        val _sim = _cabinetEntity.deviceid
                        if (TextUtils.isEmpty(_sim) || _sim != cabinetEntity?.deviceid) {
                            resetDataWithCabinet(_sim, _cabinetEntity)
                        }
                    } else {
                        setViewStatus(false)
                    }
                }
            }
        }

    }

    /**
     * Cancels this activity's pending HTTP calls, unbinds the location service if bound, and stops
     * a running button animation.
     */
    override fun onDestroy() {
        super.onDestroy()
        OkHttpUtils.getInstance().cancel(this)
        if (bound) {
            unbindService(conn)
            bound = false
            service = null
        }
        rope?.stop()
    }

    // 设置UI
    private fun setViewStatus(isEnable: Boolean = false, pickAddress: String? = null) {

        if (pickAddress != null) {
            findViewById<TextView>(R.id.cabinet_label).text = pickAddress
        }
        if (isEnable) {
            findViewById<TextView>(R.id.cabinet_label).textColor = Color.parseColor("#333333")
            findViewById<TextView>(R.id.arrow).textColor = Color.parseColor("#333333")
            findViewById<LinearLayout>(R.id.total_num_layout).visibility = View.VISIBLE
            if (cacheGoodsList != null && cacheGoodsList.size > 0) {
                findViewById<Button>(R.id.reserve_btn).backgroundResource = R.drawable.btn_reserve_selector
                findViewById<Button>(R.id.reserve_btn).textColor = Color.WHITE
                findViewById<Button>(R.id.reserve_btn).isClickable = true
            } else {
                findViewById<Button>(R.id.reserve_btn).backgroundResource = R.drawable.btn_reserve_disable
                findViewById<Button>(R.id.reserve_btn).textColor = Color.parseColor("#A09E9F")
                findViewById<Button>(R.id.reserve_btn).isClickable = false
            }
        } else {
            findViewById<TextView>(R.id.cabinet_label).textColor = Color.parseColor("#EF730B")
            findViewById<TextView>(R.id.arrow).textColor = Color.parseColor("#EF730B")
            findViewById<Button>(R.id.reserve_btn).backgroundResource = R.drawable.btn_reserve_disable
            findViewById<Button>(R.id.reserve_btn).textColor = Color.parseColor("#A09E9F")
            findViewById<Button>(R.id.reserve_btn).isClickable = false
            findViewById<LinearLayout>(R.id.total_num_layout).visibility = View.GONE

        }

    }

    /**
     * Shows a confirm/cancel dialog that cannot be dismissed by back or an outside touch. Confirm
     * dismisses it and then runs block; cancel only dismisses.
     */
    internal fun showDialog(_contentText: String, _okText: String, _cancelText: String, block: (() -> Unit)?) {

        val sweetDialog = SweetAlertDialog(this@ReserveActivity)
        sweetDialog.setContentText(_contentText)
        sweetDialog.setConfirmText(_okText)
        sweetDialog.setCancelText(_cancelText)

        sweetDialog.setCancelable(false)
        sweetDialog.setCanceledOnTouchOutside(false)
        sweetDialog.setConfirmClickListener {
            sweetDialog.dismiss()
            block?.invoke()
        }
        sweetDialog.setCancelClickListener { sweetDialog.dismissWithAnimation() }
        sweetDialog.show()
    }

    /**
     * The dialog spans the full screen width and 72% of its height; on a 1920 px tall screen that
     * is 1382 px. Each call shows the dialog and loads the image URL into it, with the default
     * goods drawable as placeholder.
     */
    private fun showImageDialog(url: String) {
        if (dialog == null) {
            val contentView = LayoutInflater.from(this).inflate(R.layout.dialog_reserve_image, null)
            // 关闭
            contentView.findViewById<ImageView>(R.id.close_btn).onClick {
                dialog!!.dismiss()
            }

            mGoodImage = contentView.findViewById<ImageView>(R.id.loadingImageView)

            dialog = Dialog(this, R.style.transcutestyle)
            dialog!!.setContentView(contentView)
            val window = dialog!!.window
            val lp = window.attributes
            lp.width = resources.displayMetrics.widthPixels
            lp.height = (resources.displayMetrics.heightPixels * .72).toInt()
            lp.gravity = Gravity.CENTER
            dialog!!.window.attributes = lp
            dialog!!.window.setWindowAnimations(R.style.DialogImageAnimation)
            dialog!!.setCanceledOnTouchOutside(false)
        }

        dialog!!.show()
        Glide.with(this)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.bg_goods_default)
                .into(mGoodImage)
    }

    /**
     * The cabinet label shows the known cabinet's name and falls back to cabientMsg only when no
     * cabinet is set. The label colours are set again after setViewStatus(false), so a known
     * cabinet does not keep the disabled colour. The tips line is hidden only when no cabinet is
     * known.
     */
    private fun showEmptyView(emptyMsg: String, cabientMsg: String) {
        findViewById<EmptyLayout>(R.id.empty_layout).setEmptyDrawable(R.drawable.icon_empty_cabinet2)
        findViewById<EmptyLayout>(R.id.empty_layout).setEmptyMessage(emptyMsg)
        findViewById<EmptyLayout>(R.id.empty_layout).showEmpty()
        var cabientMsgValue = cabientMsg
        if (this@ReserveActivity.cabinetEntity != null) {
            cabientMsgValue = this@ReserveActivity.cabinetEntity!!.d_name
        }

        setViewStatus(false, cabientMsgValue)
        if (this@ReserveActivity.cabinetEntity != null) {
            findViewById<TextView>(R.id.cabinet_label).textColor = Color.parseColor("#333333")
            findViewById<TextView>(R.id.arrow).textColor = Color.parseColor("#333333")
        } else {
            findViewById<TextView>(R.id.tips).visibility = View.GONE
        }
    }

    /**
     * Same label handling as showEmptyView, but it switches the layout to its error state with
     * errorMsg. When no cabinet is known, the label falls back to a fixed prompt.
     */
    private fun showErrorView(errorMsg: String) {
        findViewById<EmptyLayout>(R.id.empty_layout).setErrorDrawable(R.drawable.icon_empty_cabinet2)
        findViewById<EmptyLayout>(R.id.empty_layout).setErrorMessage(errorMsg)
        findViewById<EmptyLayout>(R.id.empty_layout).showError()
        val cabinet_msg = if (this@ReserveActivity.cabinetEntity != null) {
            this@ReserveActivity.cabinetEntity!!.d_name
        } else {
            "选择取货的小卖柜"
        }
        setViewStatus(false, cabinet_msg)
        if (this@ReserveActivity.cabinetEntity != null) {
            findViewById<TextView>(R.id.cabinet_label).textColor = Color.parseColor("#333333")
            findViewById<TextView>(R.id.arrow).textColor = Color.parseColor("#333333")
        } else {
            findViewById<TextView>(R.id.tips).visibility = View.GONE
        }
    }

    /**
     * Runs a 500 ms accelerate-decelerate animation on target and keeps the handle in rope so
     * onDestroy can stop it.
     */
    private fun startAnim(target: View, anim: BaseViewAnimator, animListener: Animator.AnimatorListener) {
        rope = YoYo.with(anim)
                .duration(500)
                .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                .withListener(animListener)
                .interpolate(AccelerateDecelerateInterpolator())
                .playOn(target)
    }

    /**
     * Maps null to an empty string, so a missing deviceid is sent as "" and fails the isEmpty
     * check in reserveCheckTime.
     */
    private fun objectToString(o: Any?): String {
        return o?.toString() ?: ""
    }

}
