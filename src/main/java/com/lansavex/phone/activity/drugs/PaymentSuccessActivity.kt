/*
 * Builds a payment-result screen in code with Anko layout builders: a grey vertical column holding
 * the shared header layout, then a centred block with a success image, two messages and two
 * buttons. The "返回首页" button calls backToHome, which asks ActivityManager to return to
 * MainActivity. The "查看订单" button does the same and then starts UserOrdersActivity. The only state
 * is the view tree, which is built once in onCreate.
 */
package com.lansavex.phone.activity.drugs

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.activity.MainActivity
import com.lansavex.phone.activity.personal.UserOrdersActivity
import com.lansavex.phone.util.ActivityManager
import com.lansavex.phone.util.Utils
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class PaymentSuccessActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //内容展示
        val contentView = linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundColor = Color.parseColor("#f6f6f6")

            include<View>(R.layout.header_layout)

            linearLayout{
                gravity = Gravity.CENTER_HORIZONTAL
                orientation = LinearLayout.VERTICAL
                // Margin values are not converted, so they are applied as raw pixels. Only the
                // button sizes go through Utils.dp2px.
                imageView(R.drawable.personal_feedback_success).lparams(wrapContent, wrapContent){
                    // resolves to the enclosing layout, not the image
                    id = R.id.success_tick
                    topMargin = 49
                }

                textView("支付成功"){
                    textColor = Color.parseColor("#333333")
                    // A textSize set through a plain float is read as sp.
                    textSize = 14f
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams(wrapContent, wrapContent){
                    topMargin = 28
                }
                textView("请在取货口取货..."){
                    textColor = Color.parseColor("#333333")
                    textSize = 17f
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams(wrapContent, wrapContent){
                    topMargin = 28
                }

                linearLayout{
                    gravity = Gravity.CENTER_HORIZONTAL
                    orientation = LinearLayout.HORIZONTAL

                    textView("返回首页"){
                        gravity = Gravity.CENTER
                        backgroundResource = R.drawable.btn_drug_paysucess
                        textColor = Color.parseColor("#EF730B")
                        textSize = 14f
                        isClickable = true
                        onClick { backToHome() }
                    }.lparams(Utils.dp2px(129f).toInt(), Utils.dp2px(34f).toInt()){
                        rightMargin = 13
                    }

                    textView("查看订单"){
                        gravity = Gravity.CENTER
                        backgroundResource = R.drawable.btn_drug_paysucess
                        textColor = Color.parseColor("#EF730B")
                        textSize = 14f
                        isClickable = true
                        onClick { goToOrderList() }
                    }.lparams(Utils.dp2px(129f).toInt(), Utils.dp2px(34f).toInt()){
                        leftMargin = 13
                    }
                }.lparams(matchParent, wrapContent){
                    topMargin = 60
                }
            }.lparams(matchParent, matchParent){
                topMargin = 28
            }
        }
        setContentView(contentView)

        // This is called after setContentView, so the included header is already part of the
        // activity's content when the title "支付结果" is applied.
        initNavigatorBar("支付结果")
    }


    private fun backToHome(){
        ActivityManager.getAppManager().returnToActivity(MainActivity::class.java)
    }

    private fun goToOrderList(){
        // returnToActivity runs first, so UserOrdersActivity is started on top of whatever stack
        // that call leaves with MainActivity.
        backToHome()
        startActivity<UserOrdersActivity>()
    }
}
