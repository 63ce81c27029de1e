/*
 * Splash screen that plays a chain of animations, then counts down into MainActivity. An optional
 * "splashImageUrl" extra is used only when it begins with "http"; otherwise the bundled splash
 * drawable is loaded. startAnim starts the text drop and, through mHandler message 0, the logo
 * drop. When the logo drop ends, the image fades in, and when the fade ends, the countdown timer
 * starts. The timer updates skipBtn and opens MainActivity when it finishes, and skipBtn cancels
 * it to leave at once.
 */
package com.lansavex.phone.activity

import android.animation.Animator
import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.animation.AccelerateDecelerateInterpolator
import com.bumptech.glide.Glide
import com.lansavex.phone.R
import com.lansavex.phone.util.UltimateBar
import com.lansavex.phone.util.statusbar.applay
import com.lansavex.phone.widget.anim.AlphaInAnimator
import com.lansavex.phone.widget.anim.TransDownAnimator
import com.lansavex.phone.widget.anim.YoYo
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class SplashActivity : Activity() {

    private var mHandler: Handler? = null
    private var mTimer: CountDownTimer? = null
    /**
     * Holds either a URL String or an Int drawable id, which is why it is typed Any and handed
     * straight to Glide.
     */
    private var splashImageUrl: Any? = null

    private var rope2: YoYo.YoYoString? = null
    private var rope1: YoYo.YoYoString? = null
    private var rope3: YoYo.YoYoString? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UltimateBar.newTransparentBuilder().build(this).apply()
        applay(true)
        setContentView(R.layout.activity_splash)
        if (intent.hasExtra("splashImageUrl")
                && intent.extras.get("splashImageUrl") != null) {
            splashImageUrl = intent.extras.get("splashImageUrl").toString()
        }

        // Both a missing extra and one whose text is empty fall back to the bundled drawable.
        if (splashImageUrl == null || TextUtils.isEmpty(splashImageUrl.toString())) {
            splashImageUrl = R.drawable.splash
        } else {
            val url = splashImageUrl.toString()
            if (!url.startsWith("http"))
                splashImageUrl = R.drawable.splash
        }

        mHandler = object : Handler() {
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                // Only message 0 starts the logo animation; startAnim sends it 100 ms after
                // starting.
                if (msg != null && msg.what == 0) {
                    actionLogoAnimation()
                }
            }
        }

        // The timer runs for 3000 ms in total and ticks every 1000 ms.
        mTimer = object: CountDownTimer(3000L,
                1000) {
            override fun onFinish() {
                startActivity<MainActivity>()
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 2987 ms left shows 2s and 999 ms shows 0s.
                skipBtn.text = "跳过(${millisUntilFinished / 1000}s)"
            }
        }

        startAnim()
        skipBtn.onClick {
            // Cancelled first so onFinish cannot open a second MainActivity after the skip.
            mTimer?.cancel()
            startActivity<MainActivity>()
            finish()
        }
    }

    private fun startAnim() {
        // Posted so the animation runs once action_text has been attached and laid out.
        action_text.post{
            actionTextAnimation()
        }
        mHandler?.sendEmptyMessageDelayed(0, 100)
    }

    private fun actionLogoAnimation() {
        rope2 = YoYo.with(TransDownAnimator())
                .duration(800)
                .delay(400)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    // The image step starts only after the logo has finished dropping, which keeps
                    // the sequence ordered; a drop cancelled by onDestroy also ends here, and
                    // goes no further.
                    override fun onAnimationEnd(animation: Animator?) {
                        if (!isDestroyed) actionImageAnimation()
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
                .interpolate(AccelerateDecelerateInterpolator())
                .playOn(action_image)
    }

    private fun actionTextAnimation() {
        rope1 = YoYo.with(TransDownAnimator())
                .duration(800)
                .delay(200)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .playOn(action_text)
    }

    private fun actionImageAnimation() {
        // The image begins loading as a bitmap into flexImgView's target at the same moment its
        // fade-in starts.
        Glide.with(this)
                .load(splashImageUrl)
                .asBitmap()
                .into(flexImgView.target)

        rope3 = YoYo.with(AlphaInAnimator())
                .duration(800)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // The countdown starts only here, so the skip label appears after the
                        // whole animation chain.
                        mTimer?.start()
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
                .interpolate(AccelerateDecelerateInterpolator())
                .playOn(flexImgView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe calls cover animations that never started because the activity closed early; a
        // logo drop not yet started by mHandler stays unstarted.
        mHandler?.removeMessages(0)
        rope1?.stop()
        rope2?.stop()
        rope3?.stop()
        mTimer?.cancel()
    }
}
