/*
 * Shows one drug SKU's details and lets the user buy one unit of it. The sim and drug id come from
 * the launching intent and are posted to load the details. The submit button first fetches the
 * user's balance, then opens a bottom payment popup offering Alipay, WeChat or balance payment.
 * The balance option is enabled only when the balance covers the price saved by the last detail
 * load. Payment results arrive through EventBus, and onDestroy unregisters it, cancels pending
 * HTTP calls and releases the payment helper.
 */
package com.lansavex.phone.activity.drugs

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup

import com.alibaba.fastjson.JSON
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.entity.DrugDtlHttpEntity
import com.lansavex.phone.eventobj.PayResultEvent
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.PaymentUtils
import com.lansavex.phone.util.UltimateBar
import com.lansavex.phone.util.statusbar.applay
import com.lansavex.phone.widget.ObservableScrollView
import com.lansavex.phone.widget.banner.Banner

import kotlinx.android.synthetic.main.activity_drug_dtl.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * Implements the scroll listener so the header can fade from transparent to opaque white as the
 * content scrolls.
 */
class DrugDtlActivity : BaseActivity(), ObservableScrollView.ScrollViewListener {

    /**
     * Both stay empty strings when the intent lacks the extra, and they are still sent as request
     * parameters.
     */
    private var sim: String = ""
    private var drugId: String = ""

    /**
     * Built lazily on the first showPayTypePopWin call and reused afterwards, so its click
     * listeners are attached only once.
     */
    private var popupWin: PopupWindow? = null
    /**
     * Price string from the latest detail load, compared against the fetched balance to decide
     * whether balance payment is allowed.
     */
    private var payMoney: String = ""
    private var paymentUtils: PaymentUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drug_dtl)

        UltimateBar.newTransparentBuilder().build(this).apply()
        applay(true)
        //注册eventbus接收事件
        EventBus.getDefault().register(this)

        if (intent.hasExtra("sim")
                && intent.extras.get("sim") != null
        ) {
            sim = intent.extras.get("sim").toString()
        }
        if (intent.hasExtra("drugid")
                && intent.extras.get("drugid") != null
        ) {
            drugId = intent.extras.get("drugid").toString()
        }

        paymentUtils = PaymentUtils(this)

        // Starts fully transparent, matching the y <= 0 case of onScrollChanged before any scroll
        // happens.
        header.setBackgroundColor(Color.argb(0, 255, 255, 255))
        title_imgView.setAlpha(0f)
        navigation_back.setOnClickListener({ back() })
        observe_scrollview.setScrollViewListener(this)
        banner.setBannerStyle(Banner.NUM_INDICATOR)
        //按钮点击获取余额
        submit.onClick {
            getUserBalance()
        }

        //加载数据
        loadData()
    }

    /**
     * Reloading on restart refreshes price and stock when the user comes back to this screen, for
     * example after paying.
     */
    override fun onRestart() {
        super.onRestart()
        loadData()
    }

    /**
     * Header opacity follows y divided by header height: with a 200 px header and y = 50, scale is
     * 0.25 and alpha is 63 (63.75 truncated). Past the header height it stays fully opaque. While
     * the header height is still 0, any positive y takes the opaque branch, so the division never
     * runs with 0.
     */
    override fun onScrollChanged(scrollView: ObservableScrollView?, x: Int, y: Int, oldx: Int, oldy: Int) {
        val refHeight = header.height
        if (y <= 0) {
            header.setBackgroundColor(Color.argb(0, 255, 255, 255))
            title_imgView.setAlpha(0f)
        } else if (1 > y || refHeight < y) {
            header.setBackgroundColor(Color.argb(255, 255, 255, 255))
            title_imgView.setAlpha(1f)
        } else {
            val scale = y.toFloat() / refHeight
            val alpha = 255 * scale
            header.setBackgroundColor(Color.argb(alpha.toInt(), 255, 255, 255))
            title_imgView.setAlpha(scale)
        }
    }

    //参数为空代表不展示余额
    @SuppressLint("InflateParams")
    private fun showPayTypePopWin(balance: String = "") {
        // All three payment methods post the same order parameters with count fixed at "1"; only
        // paytype differs (1 Alipay, 2 WeChat, 3 balance). If no radio is checked, a toast asks
        // the user to choose.
        if (null == popupWin) {
            val contentView = LayoutInflater.from(this).inflate(R.layout.popupwin_payment_type, null)
            val paymentBtn = contentView.find<Button>(R.id.payment_button)
            val radioGp = contentView.find<RadioGroup>(R.id.payment_radiogp)
            paymentBtn.onClick {
                if (null != radioGp && radioGp.checkedRadioButtonId == R.id.alipay_radiobtn) {
                    paymentUtils?.payByALi(UrlManager.chestDrugOrderPay(),
                            mapOf("sim" to sim, "skuid" to drugId, "count" to "1", "paytype" to "1"))
                    // Dismissing also fires the OnDismissListener below, which restores the window
                    // alpha.
                    popupWin!!.dismiss()
                } else if (null != radioGp && radioGp.checkedRadioButtonId == R.id.wxpay_radiobtn) {
                    paymentUtils?.payByWX(UrlManager.chestDrugOrderPay(),
                            mapOf("sim" to sim, "skuid" to drugId, "count" to "1", "paytype" to "2"))
                    popupWin!!.dismiss()
                } else if (null != radioGp && radioGp.checkedRadioButtonId == R.id.balance_radiobtn) {
                    paymentUtils?.payByBalance(UrlManager.chestDrugOrderPay(),
                            mapOf("sim" to sim, "skuid" to drugId, "count" to "1", "paytype" to "3"))
                    popupWin!!.dismiss()
                } else {
                    toast("请选择支付方式")
                }
            }
            val closeBtn = contentView.find<LinearLayout>(R.id.close_btn)
            closeBtn.onClick {
                popupWin!!.dismiss()
            }
            popupWin = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            //添加popWindow的动画效果
            popupWin!!.animationStyle = R.style.PlatformShareDialog
            //设置可获得焦点
            popupWin!!.isFocusable = true
            // Focusable with outside touches disabled, so tapping the dimmed area does not close
            // the popup; the close button does.
            popupWin!!.isOutsideTouchable = false
            popupWin!!.setOnDismissListener {
                backgroundAlpha(1f)
            }
        }
        // Shown on every call, even when reused, and dims the activity window to 0.6 until
        // dismissal.
        popupWin!!.showAtLocation(container, Gravity.BOTTOM, 0, 0)
        backgroundAlpha(0.6f)

        // An empty balance disables the balance option with "-" as its label. A known balance with
        // no price shows the balance but stays disabled. Otherwise it is enabled only when balance
        // >= price: "10.5" against "12" disables it, and "15" against "12" enables and preselects
        // it.
        if (TextUtils.isEmpty(balance)) {
            toggleBalanceRadio(false)
        } else {
            if (TextUtils.isEmpty(payMoney)) {
                toggleBalanceRadio(false, balance)
            } else {
                if (balance.toFloat() < payMoney.toFloat()) {
                    toggleBalanceRadio(false, balance)
                } else {
                    toggleBalanceRadio(true, balance)
                }
            }
        }
    }

    /**
     * Fills the banner, title image, labels and HTML description from the loaded SKU, then enables
     * or greys out the buy button.
     */
    private fun initView(data: DrugDtlHttpEntity.DrugDtlEntity) {
        if (null == data) {
            toast("返回数据错误")
        } else {
            banner.setImages(listOf(data.sku_img))
            banner.start()
            title_imgView.setImageURI(data.sku_img)

            if (null != data.t_price) {
                price_label.text = "¥" + data.t_price
            }
            name_label.text = data.sku_title
            num_label.text = "实时库存：" + data.sku_num
            // sku_contents is rendered as HTML markup rather than plain text.
            contents_label.text = Html.fromHtml(data.sku_contents)

            payMoney = data.t_price
            // Buying requires both a non-empty price and stock above zero; otherwise the button
            // turns grey and stops taking clicks.
            if (!TextUtils.isEmpty(data.t_price) && data.sku_num > 0) {
                submit.setBackgroundColor(Color.parseColor("#EF730B"))
                submit.isClickable = true
            } else {
                submit.setBackgroundColor(Color.parseColor("#A09E9F"))
                submit.isClickable = false
            }
        }
    }

    /**
     * When enabled, the balance radio is also checked, so it becomes the default choice; when
     * disabled, a check left from an earlier opening is cleared. Its label always shows the balance
     * text, "-" when none was given.
     */
    private fun toggleBalanceRadio(clickable: Boolean, balance: String = "-") {
        val radioGp = popupWin?.contentView?.find<RadioGroup>(R.id.payment_radiogp)
        if (clickable) {
            radioGp?.check(R.id.balance_radiobtn)
        } else if (radioGp?.checkedRadioButtonId == R.id.balance_radiobtn) {
            radioGp?.clearCheck()
        }
        val rightDrawableRes = if (clickable) R.drawable.radiobtn_payment_bg else R.drawable.icon_pay_disable
        val button = popupWin?.contentView?.find<RadioButton>(R.id.balance_radiobtn)
        button?.apply {
            setText("当前余额(" + balance + " 元)")
            setTextColor(if (clickable) Color.parseColor("#333333") else Color.parseColor("#A09E9F"))
            isClickable = clickable
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_recharge_balancepay, 0, rightDrawableRes, 0)
        }
    }

    /**
     * Changes the alpha of the whole activity window, which is how the popup dims the page behind
     * it.
     */
    private fun backgroundAlpha(alpha: Float) {
        val lp = window.attributes
        lp.alpha = alpha
        window.attributes = lp
    }

    //--------------------------------------------接受eventbus事件--------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun payEventBus(payResultEvent: PayResultEvent) {
        // Any PayResultEvent opens the success screen; the event's contents are not inspected
        // here.
        startActivity<PaymentSuccessActivity>()
    }

    //--------------------------------------------获取数据相关--------------------------------------------
    private fun loadData() {
        // The progress dialog is dismissed in both callbacks, so it never stays up after the
        // request ends.
        showProgressDialog()
        val params = mapOf("sim" to sim, "skuid" to drugId)
        // Passes this activity as the request tag, which lets cancel(this) in onDestroy target its
        // requests.
        OkHttpUtils.getInstance().post(this,
                UrlManager.getDrugSkuDetail(),
                params, object : BaseCallback<DrugDtlHttpEntity>() {
            override fun onFailure(code: Int, e: java.lang.Exception?) {
                LogUtils.d(e.toString())
                dismissProgressDialog()
                toast("请求超时")
            }

            override fun onSuccess(drugDtlHttpEntity: DrugDtlHttpEntity) {
                LogUtils.d(drugDtlHttpEntity.toString())
                dismissProgressDialog()
                try {
                    // Code 0 marks success; any other code shows the server's msg instead.
                    if (drugDtlHttpEntity.code == 0) {
                        initView(drugDtlHttpEntity.data)
                    } else {
                        toast(drugDtlHttpEntity.msg)
                    }
                } catch (e: Exception) {
                    toast(e.message)
                    LogUtils.d(e.toString())
                }
            }
        })
    }

    private fun getUserBalance() {
        showProgressDialog()
        // Every failure path, whether network, nonzero code or a parse exception, still opens the
        // popup without a balance, so Alipay and WeChat stay available.
        OkHttpUtils.getInstance().get(this, UrlManager.getUserBalance(), null, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: java.lang.Exception?) {
                LogUtils.d(e.toString())
                dismissProgressDialog()
                showPayTypePopWin()
            }

            override fun onSuccess(responseString: String) {
                LogUtils.d(responseString)
                dismissProgressDialog()
                try {
                    val jsonObject = JSON.parseObject(responseString)
                    val code = jsonObject.getIntValue("code")
                    val msg = jsonObject.getString("msg")
                    if (code == 0) {
                        // u_money is read as a string from the data object and compared later as a
                        // float in showPayTypePopWin.
                        val u_money = jsonObject.getJSONObject("data").getString("u_money")
                        showPayTypePopWin(u_money)
                    } else {
                        showPayTypePopWin()
                        LogUtils.d(msg)
                    }
                } catch (e: Exception) {
                    showPayTypePopWin()
                    LogUtils.d(e.toString())
                }
            }
        })
    }

    //--------------------------------------------生命周期相关--------------------------------------------
    override fun onDestroy() {
        super.onDestroy()
        // Cancels the HTTP requests tagged with this activity before the EventBus unregister and
        // the payment helper release.
        OkHttpUtils.getInstance().cancel(this)
        //注销eventbus接收事件
        EventBus.getDefault().unregister(this)
        paymentUtils?.cancel()
        paymentUtils = null
    }
}
