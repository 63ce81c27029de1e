/*
 * Shows a feedback confirmation screen, built in code with the Anko DSL below an included header,
 * and closes itself after two seconds. onCreate posts a delayed runnable that calls back(). The
 * back() override cancels that runnable, so the timer and a manual back share one exit path.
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
import com.lansavex.phone.util.ActivityManager
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class FeedbackSuccessActivity : BaseActivity() {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * the delayed back() runs on that thread.
     */
    private val mHandler = Handler()
    /**
     * Assigned in onCreate and read by back(), so back() must not run before onCreate sets it.
     */
    private lateinit var runnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityManager.getAppManager().returnToActivity(MainActivity::class.java)
        super.onCreate(savedInstanceState)

        val contentView = linearLayout {
            backgroundColor = Color.parseColor("#f6f6f6")
            orientation = LinearLayout.VERTICAL
            include<View>(R.layout.header_layout)
            linearLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                orientation = LinearLayout.VERTICAL
                imageView {
                    imageResource = R.drawable.personal_feedback_success
                }.lparams {
                    id = R.id.success_tick
                    // The margins in this layout are raw pixel values, not dp.
                    topMargin = 49
                }

                textView {
                    text = "您的问题我们已经收到，会尽快处理，感谢您的支持！"
                    textColor = Color.parseColor("#333333")
                    textSize = 14f
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams { topMargin = 28 }

            }.lparams(width = matchParent, height = matchParent) {
                /*相对顶部*/
                topMargin = 28
            }

        }
        setContentView(contentView)
        initNavigatorBar("提交成功")
        runnable = Runnable {
            back()
        }
        // Fires once after 2000 ms unless back() has already removed it.
        mHandler.postDelayed(runnable, 2000)
    }

    override fun back() {
        super.back()
        // Removing the pending runnable stops a manual back from being followed by a second back()
        // when the two-second timer fires.
        mHandler.removeCallbacks(runnable)
    }
}
