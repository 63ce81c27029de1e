/*
 * Shows one small-amount password-free payment agreement, Alipay or WeChat, and lets the user
 * switch it off or make it the default. onCreate reads the "type" and "default" intent extras.
 * initView then styles the screen for that type and wires the switch and the default button.
 * Turning the switch off opens a confirmation dialog. Confirming posts the unsign request, while
 * cancelling, a failed request or a non-zero code turns the switch back on. onDestroy asks
 * OkHttpUtils to cancel this activity's requests.
 */
package com.lansavex.phone.activity

import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.widget.Switch

import com.alibaba.fastjson.JSON
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.fragment.PayTypeFragment
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog

import kotlinx.android.synthetic.main.activity_payment_setting.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick

/**
 * 小额免密支付协议
 */
class PaymentSettingActivity : BaseActivity() {
    companion object {
        private val TAG = PaymentSettingActivity::class.java
    }

    /**
     * Only the AliPay value gets Alipay handling; any other string, including "null" from a
     * missing extra, is treated as WeChat for the title, look and messages.
     */
    private var type: String = PayTypeFragment.PayType.AliPay.value
    /**
     * Read from the intent extras in onCreate; a type other than the default gets the default button.
     */
    private var default: String = PayTypeFragment.PayType.AliPay.value

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_setting)
        // The `!!` throws if the intent has no extras, and toString() turns a missing key into the
        // text "null".
        type = intent?.extras!!.get("type").toString()
        default = intent?.extras!!.get("default").toString()

        val title = if (type == PayTypeFragment.PayType.AliPay.value) "支付宝免密支付" else "微信免密支付"
        initNavigatorBar(title)
        initView()
    }

    private fun initView() {

        if (type == PayTypeFragment.PayType.AliPay.value) {
            container_layout.backgroundResource = R.drawable.bg_alipay
            icon.imageResource = R.drawable.icon_aliy
            name_label.text = "支付宝"
            flag_label.text = "支付宝小额免密支付"
            // The click arrives after the switch has already toggled, so isChecked is false only
            // when the user has just turned it off. Turning it on does nothing here.
            open_switch.onClick { compoundButton ->
                if (!(compoundButton as Switch).isChecked) {
                    showDialog("您是否确定关闭支付宝免密支付服务？")
                }
            }
        } else {
            container_layout.backgroundResource = R.drawable.bg_wxpay
            icon.imageResource = R.drawable.icon_wxpay
            name_label.text = "微信"
            flag_label.text = "微信小额免密支付"
            open_switch.onClick { compoundButton ->
                if (!(compoundButton as Switch).isChecked) {
                    showDialog("您是否确定关闭微信免密支付服务？")
                }
            }
        }
        // The button is made visible only when this type is not the current default; otherwise its
        // visibility is left as the layout sets it. The click handler is attached either way.
        if (type != default) default_btn.visibility = android.view.View.VISIBLE
        default_btn.onClick { setDefault() }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must pick one button
     * and the switch state is always settled.
     */
    private fun showDialog(contentText: String) {
        SweetAlertDialog(this).apply {
            setContentText(contentText)
            setConfirmText("确定")
            setCancelText("取消")
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setConfirmClickListener {
                unsignPayWithoutPwd()
                dismissWithAnimation()
            }
            setCancelClickListener {
                // The switch was already flipped off by the click, so cancelling has to put it
                // back on.
                this@PaymentSettingActivity.open_switch.isChecked = true
                dismissWithAnimation()
            }
            show()
        }
    }

    private fun alertDialog(contentText: String, confirmText: String) {
        SweetAlertDialog(this).apply {
            setContentText(contentText)
            setConfirmText(confirmText)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setConfirmClickListener { dismissWithAnimation() }
            show()
            setConfirmButtonStyle()
        }
    }

    /**
     * 取消免密支付
     */
    fun unsignPayWithoutPwd() {
        showProgressDialog()
        // The request carries only the type; the endpoint decides which agreement to cancel from
        // it.
        val params = mapOf("type" to type)
        OkHttpUtils.getInstance().post(this, UrlManager.appUnsignApply(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                dismissProgressDialog()
                toast("请求超时")
                // A failed unsign request turns the switch back on, because the service was not
                // cancelled.
                this@PaymentSettingActivity.open_switch.isChecked = true

            }

            override fun onSuccess(responseString: String?) {
                try {
                    // This dismiss is inside the try, so the progress dialog is hidden before any
                    // parse error is handled.
                    dismissProgressDialog()
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    // Only code 0 counts as success. Any other code shows the server's msg and
                    // leaves the service on.
                    if (code == 0) {
                        val title = if (type == PayTypeFragment.PayType.AliPay.value) "支付宝免密解约成功" else "微信免密解约成功"
                        SweetAlertDialog(this@PaymentSettingActivity).apply {
                            setContentText(title)
                            setConfirmText("确定")
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                            setConfirmClickListener {
                                dismissWithAnimation()
                                // The screen closes once the user confirms, because the agreement
                                // it shows no longer exists.
                                this@PaymentSettingActivity.finish()
                            }
                            show()
                            setConfirmButtonStyle()
                        }
                    } else {
                        this@PaymentSettingActivity.open_switch.isChecked = true
                        toast(msg)
                    }
                } catch (e: Exception) {
                    // A null or non-JSON body lands here and also restores the switch, since the
                    // cancellation was never confirmed.
                    this@PaymentSettingActivity.open_switch.isChecked = true
                    toast(e.toString())
                }
            }
        })
    }

    /**
     * 设置默认支付方式
     */
    private fun setDefault(){
        showProgressDialog()
        val params = mapOf("type" to type)
        OkHttpUtils.getInstance().post(this, UrlManager.appSetDefaultNoPwdPay(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                dismissProgressDialog()
                toast("请求超时")
            }

            override fun onSuccess(responseString: String?) {
                // Here the dismiss comes before the try, so the progress dialog closes on every
                // response path.
                dismissProgressDialog()
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    if (code == 0) {
                        // Success only shows a notice; the default button stays visible and
                        // nothing on screen is refreshed.
                        alertDialog("已设为默认的免密支付方式", "我知道了")
                    } else {
                        toast(msg)
                    }
                } catch (e: Exception) {
                    toast(e.toString())
                }

            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // This stops callbacks that would otherwise touch the views or dialogs of a destroyed
        // activity.
        OkHttpUtils.getInstance().cancel(this)
    }
}
