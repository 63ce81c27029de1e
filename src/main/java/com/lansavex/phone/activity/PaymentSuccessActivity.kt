/*
 * Shows a payment-complete screen and leaves it either after two seconds or on back navigation.
 * The orderType extra chooses both the message and where the exit goes. For "2" it may unwind the
 * stack to ReserveActivity, then opens ReserveOrderListActivity before finishing; any other value
 * just finishes. onCreate builds the layout with Anko and posts a delayed Runnable on mHandler,
 * and back() removes that Runnable after running the same exit.
 */
package com.lansavex.phone.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.activity.presell.ReserveActivity
import com.lansavex.phone.activity.presell.ReserveOrderInfoActivity
import com.lansavex.phone.activity.presell.ReserveOrderListActivity
import com.lansavex.phone.util.ActivityManager

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class PaymentSuccessActivity : BaseActivity() {
    /**
     * Defaults to "1"; only the exact string "2" selects the presale flow, so every other value
     * behaves like "1".
     */
    private var orderType = "1"
    private lateinit var runnable: Runnable
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any extra type is accepted and stringified, so an Int 2 yields "2" just as the String
        // "2" does.
        if (intent.hasExtra("orderType") && intent.extras.get("orderType") != null) {
            orderType = intent.extras.get("orderType").toString()
        }
        val contentView = linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundColor = Color.parseColor("#f6f6f6")
            include<View>(R.layout.header_layout)
            linearLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                orientation = LinearLayout.VERTICAL
                imageView(R.drawable.personal_feedback_success).lparams(wrapContent, wrapContent) {
                    // resolves to the enclosing layout, not the image view
                    id = R.id.success_tick
                    topMargin = 49
                }
                textView {
                    textColor = Color.parseColor("#333333")
                    textSize = 14f
                    gravity = Gravity.CENTER_HORIZONTAL
                    text = if (orderType == "2") "关注订单进展，及时取货" else "支付成功，正在返回"
                }.lparams(wrapContent, wrapContent) {
                    topMargin = 28
                }
            }.lparams(matchParent, matchParent) {
                topMargin = 28
            }
        }
        setContentView(contentView)
        initNavigatorBar("支付完成")
        // The Runnable is kept in a field so back() can remove exactly this callback from
        // mHandler.
        runnable = Runnable { leave() }
        // The delay is in milliseconds, so the screen exits on its own 2000 ms after creation.
        mHandler.postDelayed(runnable, 2000)
    }

    override fun back() {
        leave()
        mHandler.removeCallbacks(runnable)
    }

    private fun leave() {
        if (orderType=="2"){
            // When ReserveOrderInfoActivity is still open, the stack is first unwound to
            // ReserveActivity, and the order list is then started on top of it.
            if (isReserveOrderCommit()){
                ActivityManager.getAppManager().returnToActivity(ReserveActivity::class.java)
            }
            startActivity<ReserveOrderListActivity>()
        }
        // Resetting to "1" means any later call to leave skips the presale branch, so the order
        // list is not started a second time.
        orderType = "1"
        super.back()
    }

    /**
     * 预售订单是否已提交
     */
    private fun isReserveOrderCommit(): Boolean {
        // True only for presale orders while ActivityManager reports ReserveOrderInfoActivity as
        // open.
        return orderType == "2" &&
                ActivityManager.getAppManager().isOpenActivity(ReserveOrderInfoActivity::class.java)
    }
}
