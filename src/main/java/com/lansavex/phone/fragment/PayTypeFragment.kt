/*
 * Shows one password-free payment option, Alipay or WeChat depending on the "type" argument, and
 * lets the user either enable it or open its settings. Tapping the card when the option is not yet
 * enabled posts the type to the withhold-apply endpoint, whose signData is handed to the Alipay or
 * WeChat app. When the user comes back, onResume runs isOpenedCheck, which reads ALI_flag, WX_flag
 * and is_default and switches between the open and opened layouts. If isOpenOperation was set, it
 * also shows a success or failure dialog.
 */
package com.lansavex.phone.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.tencent.mm.opensdk.modelbiz.OpenWebview
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lansavex.phone.R
import com.lansavex.phone.activity.PaymentActivity
import com.lansavex.phone.activity.PaymentSettingActivity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog
import com.lansavex.phone.wxapi.WXPayEntryActivity

import java.net.URLEncoder

class PayTypeFragment : Fragment() {
    /**
     * Default payment type reported by the server as is_default. It starts as ALI and is forwarded
     * to PaymentSettingActivity.
     */
    private var defaultType = PayType.AliPay.value
    /**
     * Overwritten in onCreate from the arguments. It is compared only with PayType values, so any
     * value other than WX gets the Alipay look.
     */
    var type: String= PayType.AliPay.value
    /**
     * Set when an enable attempt starts, so the next isOpenedCheck reports the outcome in a
     * dialog. openSuccessDialog and openFailDialog clear it.
     */
    var isOpenOperation = false
    private lateinit var paymentActivity: PaymentActivity
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The cast throws if the host is not a PaymentActivity. Every dialog, toast and progress
        // indicator here goes through this reference.
        paymentActivity = activity as PaymentActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_paytype, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The defaults of initView supply the Alipay title, icon and background; only WX overrides
        // them.
        if (type == PayType.WXPay.value)
            initView("微信免密支付", R.drawable.icon_wxpay, R.drawable.bg_wxpay)
        else
            initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs a Bundle set through newInstance. The value is stringified, so "WX" selects WeChat
        // and anything else falls back to Alipay.
        type = arguments!!.get("type").toString()
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and again on return from the Alipay or WeChat app, which is how an
        // enable attempt learns its result.
        isOpenedCheck()
    }

    private fun initView(title: String = "支付宝免密支付", icon: Int = R.drawable.icon_aliy, bgRes: Int = R.drawable.bg_alipay) {
        view!!.findViewById<TextView>(R.id.pay_type_label).text = title
        view!!.findViewById<ImageView>(R.id.pay_type_icon).setImageResource(icon)
        view!!.findViewById<RelativeLayout>(R.id.container).setBackgroundResource(bgRes)
        // isOpenedCheck makes open_layout visible only while the flag is false, so a tap then
        // starts enabling. Otherwise the tap opens the settings screen with the current and
        // default types.
        view!!.findViewById<RelativeLayout>(R.id.container).setOnClickListener {
            if (view!!.findViewById<ImageView>(R.id.open_layout).visibility === View.VISIBLE) {
                isOpenOperation = true
                appWithHoldApply()
            } else {
                startActivity(Intent(paymentActivity, PaymentSettingActivity::class.java).apply {
                    putExtra("type", this@PayTypeFragment.type)
                    putExtra("default", defaultType)
                })
            }
        }
    }

    /**
     * Single-button notice that back and outside touches cannot dismiss; confirming only closes
     * it.
     */
    private fun alertDialog(_contentText: String, _confirmText: String) {
        val dialog = SweetAlertDialog(paymentActivity)
        dialog.contentText = _contentText
        dialog.confirmText = _confirmText
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setConfirmClickListener {
            dialog.dismissWithAnimation()
        }
        dialog.show()
        dialog.setConfirmButtonStyle()
    }

    private fun openFailDialog() {
        if (type == PayType.AliPay.value)
            // Retry reuses appWithHoldApply. confirmDialog sets isOpenOperation back to true
            // before calling it, after this method has cleared the flag.
            confirmDialog("支付宝免密支付未开通成功", "重新开通", "取消") {
                appWithHoldApply()
            }
        else
            confirmDialog("微信免密支付未开通成功", "重新开通", "取消") {
                appWithHoldApply()
            }
        // Cleared right after showing, because the dialog does not block. A retry sets the flag
        // again.
        isOpenOperation = false
    }

    private fun openSuccessDialog() {
        if (type == PayType.AliPay.value)
            alertDialog("支付宝免密支付开通成功", "知道了")
        else
            alertDialog("微信免密支付开通成功", "知道了")
        isOpenOperation = false
    }

    /**
     * Prompt with confirm and cancel buttons. Passing null for _cancelText switches to the
     * single-button style.
     */
    private fun confirmDialog(_contentText: String, _confirmText: String, _cancelText: String?, _confirmClickListener: (() -> Unit)) {
        val dialog = SweetAlertDialog(paymentActivity)
        dialog.contentText = _contentText
        dialog.confirmText = _confirmText
        dialog.cancelText = _cancelText
        dialog.setCancelClickListener {
            dialog.dismissWithAnimation()
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setConfirmClickListener { sweetAlertDialog ->
            when (type) {
                null -> {
                }
                else -> {
                    // Marks an open operation so the following isOpenedCheck reports its result.
                    isOpenOperation = true
                    _confirmClickListener()
                }
            }
            dialog.dismiss()
        }
        dialog.show()
        if (_cancelText == null) dialog.setConfirmButtonStyle()
    }

    private fun appWithHoldApply() {
        // The matching app's package must be installed before the server is contacted. A missing
        // app shows a notice and sends no request.
        if (type==PayType.AliPay.value)  //支付宝免密支付
        {
            if (!Utils.isAppInstalled(paymentActivity, "com.eg.android.AlipayGphone")) {
                alertDialog("请先安装支付宝APP", "确定")
                return
            }
        }
        if (type==PayType.WXPay.value)  //微信免密支付
        {
            if (!Utils.isAppInstalled(paymentActivity, "com.tencent.mm")) {
                alertDialog("请先安装微信APP", "确定")
                return
            }
        }
        paymentActivity.showProgressDialog()
        // The server receives ALI or WX as type and answers with code and msg, plus signData on
        // success.
        val params = mapOf("type" to type)
        OkHttpUtils.getInstance().post(this, UrlManager.appWithHoldApply(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                paymentActivity.dismissProgressDialog()
                paymentActivity.toast("请求超时")
            }

            override fun onSuccess(responseString: String?) {
                LogUtils.d(responseString)
                paymentActivity.dismissProgressDialog()
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    if (code == 0) {
                        LogUtils.d("type = $type")
                        if (type==PayType.AliPay.value) {
                            val orderSn = response.getString("signData")
                            val sbHtml = StringBuffer().append(orderSn)
                            // Open the signing page inside the Alipay app
                            val requestUrl = "alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(sbHtml.toString(), "utf-8")
                            // signData is URL-encoded in UTF-8 so it travels as a single query
                            // parameter. The intent goes to whatever handles the alipays scheme.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)))
                        }
                        if (type==PayType.WXPay.value) {   //微信开通免密
                            val req = OpenWebview.Req()
                            // WeChat is opened first and then asked to load signData as a web
                            // page.
                            val api = WXAPIFactory.createWXAPI(paymentActivity, WXPayEntryActivity.APP_ID)
                            req.url = response.getString("signData")
                            api.openWXApp()
                            api.sendReq(req)
                        }
                    } else paymentActivity.toast(msg)
                } catch (e: Exception) {
                    // Malformed JSON or missing fields land here, and the exception text is shown
                    // as a toast.
                    paymentActivity.toast(e.toString())
                }
            }
        })
    }

    private fun isOpenedCheck() {
        // The progress indicator stays up until either callback dismisses it.
        paymentActivity.showProgressDialog()
        OkHttpUtils.getInstance().get(this, UrlManager.appNoPwdPayCheck(), null, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                paymentActivity.dismissProgressDialog()
                paymentActivity.toast("请求超时")
            }

            override fun onSuccess(responseString: String?) {
                paymentActivity.dismissProgressDialog()
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    if (code == 0) {
                        val data = response.getJSONObject("data")
                        defaultType = data.getString("is_default")
                        // && binds tighter than ||, so only the flag for this fragment's type
                        // counts. For example, type ALI with ALI_flag true and WX_flag false gives
                        // true.
                        val isPaid = type == PayType.AliPay.value && data.getBoolean("ALI_flag")
                                || (type == PayType.WXPay.value && data.getBoolean("WX_flag"))
                        // Not enabled: the open button is shown and the enabled marker hidden, and
                        // a pending enable attempt is reported as failed.
                        if (!isPaid) {
                            view!!.findViewById<ImageView>(R.id.open_layout).visibility = View.VISIBLE
                            view!!.findViewById<LinearLayout>(R.id.opened_layout).visibility = View.INVISIBLE
                            if (isOpenOperation)
                                openFailDialog()
                        } else {
                            view!!.findViewById<LinearLayout>(R.id.opened_layout).visibility = View.VISIBLE
                            view!!.findViewById<ImageView>(R.id.open_layout).visibility = View.INVISIBLE
                            if (isOpenOperation)
                                openSuccessDialog()
                        }
                    } else {
                        // During an enable attempt, a nonzero server code counts as failure
                        // instead of a plain message.
                        if (isOpenOperation)
                            openFailDialog()
                        else
                            paymentActivity.toast(msg)
                    }
                } catch (e: Exception) {
                    paymentActivity.toast(e.toString())
                }
            }
        })
    }

    override fun onDetach() {
        super.onDetach()
        // Passes the fragment to cancel, which is the same object given to every get and post call
        // here.
        OkHttpUtils.getInstance().cancel(this)
    }

    /**
     * value is the string sent to the server and compared with both the type argument and
     * is_default.
     */
    enum class PayType(val value: String) {
        AliPay("ALI"),
        WXPay("WX")
    }


    companion object {
        private val TAG = PayTypeFragment::class.java.name

        /**
         * args must hold a "type" entry, which onCreate reads.
         */
        fun newInstance(args: Bundle): PayTypeFragment {
            val fragment = PayTypeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
