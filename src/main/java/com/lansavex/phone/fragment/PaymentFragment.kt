/*
 * Lets the user pay one order by the alipay, wxpay or balance option and moves on to the success
 * screen once a payment result arrives. onCreate reads the order number, amount and type from the
 * arguments. Each onResume fetches the user's balance and makes the balance option clickable only
 * when it covers the amount. The pay button picks a PaymentUtils call from the checked radio
 * button, and each call posts to the same chestOrderPay URL with paytype 1, 2 or 3; balance
 * payment first asks for confirmation. PaymentUtils lives from onAttach to onDetach, and the
 * EventBus registration lasts from onCreate to onDestroy.
 */
package com.lansavex.phone.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import com.alibaba.fastjson.JSON
import com.lansavex.phone.R
import com.lansavex.phone.activity.PaymentActivity
import com.lansavex.phone.activity.PaymentSuccessActivity
import com.lansavex.phone.eventobj.PayResultEvent
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.PaymentUtils
import com.lansavex.phone.widget.supertextview.SuperTextView
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * 支付的fragment
 */
class PaymentFragment : Fragment() {

    //订单编号
    private lateinit var orderNo: String
    //付款money
    private var orderMoney: String = ""
    //支付类型
    private var orderType: String = "1"
    private var paymentUtils: PaymentUtils? = null

    /**
     * The lazy cast runs on first use, which is onAttach, and throws ClassCastException if the
     * host is not a PaymentActivity.
     */
    private val paymentActivity: PaymentActivity by lazy { activity as PaymentActivity }

    companion object {
        fun newInstance(args: Bundle): Fragment {
            return PaymentFragment().apply {
                arguments = args
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The first read of paymentActivity happens here, so the host cast is checked as soon as
        // the fragment attaches.
        paymentUtils = PaymentUtils(paymentActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must stay paired with the unregister in onDestroy; while registered, payEventBus
        // receives PayResultEvent posts.
        EventBus.getDefault().register(this)

        // All three keys must be present, because the fields are non-null and orderNo is lateinit;
        // a missing key fails at runtime.
        arguments?.let {
            orderNo = it.getString("orderNo")
            orderMoney = it.getString("orderMoney")
            orderType = it.getString("orderType")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.find<Button>(R.id.payment_button).apply {
            onClick {
                payment()
            }
        }

        view.find<SuperTextView>(R.id.pay_price_label).apply {
            // Prefixes the amount with a currency sign, so orderMoney "12.50" is shown after that
            // sign as 12.50.
            setRightString("\u00a5$orderMoney")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the balance option is recomputed each time the fragment comes
        // back to the foreground.
        getUserBalance()
    }

    /**
     * Every PayResultEvent triggers navigation whatever it holds, and orderType is forwarded to
     * the success screen; activity!! throws if the fragment is detached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun payEventBus(payResultEvent: PayResultEvent) =
            activity!!.startActivity<PaymentSuccessActivity>("orderType" to orderType).also {
                //关闭PaymentActivity
                paymentActivity?.finish()
            }

    /**
     * 支付
     */
    private fun payment() = when {
        // With no button checked, checkedRadioButtonId is -1, and with no view every comparison is
        // false, so both cases fall through to the toast.
        view?.find<RadioGroup>(R.id.payment_radiogp)?.checkedRadioButtonId == R.id.alipay_radiobtn -> paymentUtils?.run {
            val url = UrlManager.chestOrderPay()
            val params = mapOf("orderno" to orderNo, "paytype" to "1", "ordertype" to orderType)
            payByALi(url, params)
        }
        view?.find<RadioGroup>(R.id.payment_radiogp)?.checkedRadioButtonId == R.id.wxpay_radiobtn -> paymentUtils?.run {
            val url = UrlManager.chestOrderPay()
            val params = mapOf("orderno" to orderNo, "paytype" to "2", "ordertype" to orderType)
            payByWX(url, params)
        }
        // Balance payment is not sent straight away; it waits for confirmation in
        // payByBalanceDialog.
        view?.find<RadioGroup>(R.id.payment_radiogp)?.checkedRadioButtonId == R.id.balance_radiobtn -> {
            payByBalanceDialog()
        }
        else -> paymentActivity.toast("请选择支付方式")
    }

    /**
     * 余额支付——二次确认
     */
    private fun payByBalanceDialog() {
        SweetAlertDialog(paymentActivity)
                .setContentText("确定支付吗？")
                .setCancelText("取消")
                .setConfirmText("确定")
                .setConfirmClickListener { sweetAlertDialog ->
                    sweetAlertDialog.dismissWithAnimation()

                    // paymentUtils is nulled in onDetach, so confirming after detach sends
                    // nothing.
                    paymentUtils?.run {
                        val url = UrlManager.chestOrderPay()
                        val params = mapOf("orderno" to orderNo, "paytype" to "3", "ordertype" to orderType)
                        payByBalance(url, params)
                    }
                }
                .apply {
                    setCancelable(true)
                    setCanceledOnTouchOutside(true)
                    show()
                }
    }

    /**
     * 获取当前用户余额
     */
    private fun getUserBalance() {
        val url = UrlManager.getUserBalance()
        OkHttpUtils.getInstance().get(this, url, null, object : BaseCallback<String>() {
            override fun onSuccess(responseString: String?) {
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")

                    // Only code 0 counts as success; then the balance is read as the u_money
                    // string inside data.
                    if (code == 0) {
                        val balance = response.getJSONObject("data").getString("u_money")

                        if (!TextUtils.isEmpty(balance) && !TextUtils.isEmpty(orderMoney)) {
                            // Example: balance "30" and orderMoney "45.5" give 30 < 45.5, so the
                            // option is disabled but still shows 30; equal values enable it.
                            if (balance.toFloat() < orderMoney.toFloat()) {
                                toggleBalanceRadio(false, balance)
                            } else {
                                toggleBalanceRadio(true, balance)
                            }
                        } else {
                            toggleBalanceRadio(false)
                        }
                    } else {
                        LogUtils.d(msg)
                        toggleBalanceRadio(false)
                    }
                } catch (e: Exception) {
                    // Any parse error, such as a missing data object or a non-numeric amount,
                    // lands here and disables the balance option.
                    LogUtils.d(e.toString())
                    toggleBalanceRadio(false)
                }
            }

            override fun onFailure(code: Int, e: Exception?) {
                // A network failure also disables the option and keeps the default "-" balance
                // text.
                toggleBalanceRadio(false)
            }
        })
    }

    /**
     * 改变余额支付的按钮样式
     */
    private fun toggleBalanceRadio(clickable: Boolean, balance: String = "-") {
        // The right-hand drawable and the text colour both follow clickable; when no balance is
        // passed, the label shows "-".
        val rightDrawableRes = if (clickable) R.drawable.radiobtn_payment_bg else R.drawable.icon_pay_disable

        view?.find<RadioButton>(R.id.balance_radiobtn)?.apply {
            text = "当前余额($balance 元)"
            setTextColor(if (clickable) Color.parseColor("#333333") else Color.parseColor("#A09E9F"))
            isClickable = clickable
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_recharge_balancepay, 0, rightDrawableRes, 0)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels the requests tagged with this fragment, so the balance callback does not touch
        // the view after detach.
        OkHttpUtils.getInstance().cancel(this)
        paymentUtils?.cancel()
        paymentUtils = null
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
