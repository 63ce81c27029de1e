/*
 * Presents a payment screen in one of two modes, chosen by whether an order number is present.
 * With one, it hosts a single PaymentFragment that carries the order number, amount and type.
 * Without one, it shows Alipay and WeChat PayTypeFragments plus a help button that opens a local
 * description page. The three order fields come from the saved instance state on recreation and
 * otherwise from intent extras, and onSaveInstanceState writes them back under the same keys. The
 * hardware back key also goes through back(), which asks for confirmation before leaving a type
 * "2" order while ReserveOrderInfoActivity is open.
 */
package com.lansavex.phone.activity

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.activity.presell.ReserveActivity
import com.lansavex.phone.activity.presell.ReserveOrderInfoActivity
import com.lansavex.phone.fragment.PayTypeFragment
import com.lansavex.phone.fragment.PaymentFragment
import com.lansavex.phone.util.ActivityManager
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class PaymentActivity : BaseActivity() {
    private var orderNo: String = ""
    private var orderMoney: String = ""
    /**
     * Defaults to "1" when neither saved state nor extras supply a type; only "2" can trigger the
     * leave confirmation in back().
     */
    private var orderType: String = "1"
    private val fm: FragmentManager by lazy { supportFragmentManager }

    companion object {
        private val TAG = PaymentActivity::class.java.name
        /**
         * These fragment tags let onCreate find fragments that the FragmentManager restored after
         * recreation, so each fragment is added only once.
         */
        val AliyFragment = "AliyFragment"
        val PayFragment = "PayFragment"
        val WXFragment = "WXFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state takes precedence over the intent, so after recreation the fields hold the
        // values written in onSaveInstanceState.
        if (savedInstanceState != null) {
            orderNo = savedInstanceState.getString("orderNo", "")
            orderMoney = savedInstanceState.getString("orderMoney", "")
            orderType = savedInstanceState.getString("orderType", "1")
        } else {
            val intent = intent
            if (intent != null) {
                intent.extras?.run {
                    // A missing or null order number or amount reads as empty; the isNullOrEmpty
                    // check below treats that as no order.
                    orderNo = getString("orderNo", "")
                    orderMoney = getString("orderMoney", "")
                    orderType = getString("orderType", "1")
                }
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        // orderNo is non-null here, so only an empty string selects the no-order mode; for
        // example, an intent without "orderNo" leads to the Alipay/WeChat branch.
        if (!orderNo.isNullOrEmpty()) {
            initNavigatorBar("订单支付")
            var paymentFragment = fm.findFragmentByTag(PayFragment)
            if (null == paymentFragment) {
                val ft = fm.beginTransaction()
                val paymentArgs = Bundle()
                paymentArgs.putString("orderNo", orderNo)
                paymentArgs.putString("orderMoney", orderMoney)
                paymentArgs.putString("orderType", orderType)
                paymentFragment = PaymentFragment.newInstance(paymentArgs)
                ft.replace(R.id.paymentLayout, paymentFragment, PayFragment).commit()
            }
        } else {
            initNavigatorBar("小额免密支付")
            var aliyFragment = fm.findFragmentByTag(AliyFragment)
            // The Alipay and WeChat fragments go into separate containers through separate
            // transactions, and each one is skipped if its tag is already present.
            if (null == aliyFragment) {
                val ft = fm.beginTransaction()
                val aliyArgs = Bundle()
                aliyArgs.putString("type", PayTypeFragment.PayType.AliPay.value)
                aliyFragment = PayTypeFragment.newInstance(aliyArgs)
                ft.replace(R.id.alipayLayout, aliyFragment, AliyFragment).commit()
            }
            var wxFragment = fm.findFragmentByTag(WXFragment)
            if (null == wxFragment) {
                val ft = fm.beginTransaction()
                val wxArgs = Bundle()
                wxArgs.putString("type", PayTypeFragment.PayType.WXPay.value)
                wxFragment = PayTypeFragment.newInstance(wxArgs)
                ft.replace(R.id.wxpayLayout, wxFragment, WXFragment).commit()
            }
            // The help button in the header is shown and wired only in the no-order mode.
            findViewById<LinearLayout>(R.id.right_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.right_icon).setImageResource(R.drawable.btn_paynopass_desc_bg)
            findViewById<LinearLayout>(R.id.right_layout).onClick {
                startActivity<ProtocolActivity>("url" to "file:///android_asset/payment.html",
                        "title" to "小额免密支付说明")
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString("orderNo", orderNo)
        outState?.putString("orderMoney", orderMoney)
        outState?.putString("orderType", orderType)
    }


    override fun back() {
        if (isReserveOrderCommit()) {
            val dialog = SweetAlertDialog(this)
            dialog.setContentText("确认放弃支付吗？")
            dialog.setCancelText("取消")
            dialog.setConfirmText("确认")
            // Neither the back key nor an outside tap can cancel the dialog, so only its two
            // buttons close it.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setConfirmClickListener {
                dialog.dismiss()
                // Confirming dismisses the dialog, calls returnToActivity for MainActivity, then
                // starts ReserveActivity.
                ActivityManager.getAppManager().returnToActivity(MainActivity::class.java)
                this.startActivity<ReserveActivity>()
            }
            dialog.setCancelClickListener {
                // Cancel only closes the dialog and stays on this screen.
                dialog.dismissWithAnimation()
            }
            dialog.show()
        } else {
            super.back()
        }
    }

    /**
     * 是否在面购前的提交面购单页面
     */
    private fun isReserveOrderCommit(): Boolean {
        // For example, orderNo "A1" with orderType "2" asks ActivityManager whether
        // ReserveOrderInfoActivity is open. Any other type, or an empty orderNo, yields false, and
        // back() falls through to the base behaviour.
        var flag = false
        if (!(orderNo.isNullOrEmpty()) && orderType == "2") {
            flag = ActivityManager.getAppManager().isOpenActivity(ReserveOrderInfoActivity::class.java)
        }
        return flag
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // back() runs on the key press and the key is consumed, so the default back handling
        // does not run it a second time.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back()
            return true
        }
        // Other keys and key-up events keep the default handling.
        return super.onKeyDown(keyCode, event)
    }
}
