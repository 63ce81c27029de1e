/*
 * Launch screen that decides where the app opens. When the activity is not the task root, a
 * deep-link URI goes straight to MainActivity, and a plain launcher relaunch simply finishes. On
 * the very first launch it shows a four-step guide animated one after another, with a 6-second
 * skip countdown that ends in MainActivity. On later launches isOver5Min compares the stored
 * last-open time with now. A true result fetches a launch image and opens SplashActivity once
 * Glide has loaded it; otherwise MainActivity opens after 1 s. onDestroy stops the animation, the
 * timer, the requests and the delayed runnable.
 */
package com.lansavex.phone.activity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lansavex.phone.R;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;
import com.lansavex.phone.util.UltimateBar;
import com.lansavex.phone.widget.anim.FadeInDownAnimator;
import com.lansavex.phone.widget.anim.YoYo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WelcomeActivity extends AppCompatActivity {
    private Handler mHandler = new Handler();
    private TextView mSkipBtn;
    private CountDownTimer mTimer;
    /**
     * Holds the step animation currently playing, so onDestroy can stop it.
     */
    private YoYo.YoYoString rope;
    /**
     * Posted with a 1 s delay on the default path; onDestroy removes it so MainActivity is not
     * started after this screen is gone.
     */
    private Runnable splashThread = new Runnable() {

        @Override
        public void run() {
            goToMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UltimateBar.newTransparentBuilder().build(this).apply();
        setContentView(R.layout.activity_welcome);
        LogUtils.d("启动app");
        // Not being the task root means the app already has a task and this activity was started
        // on top of it.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                Uri uri = intent.getData();
                LogUtils.d("uri== " + uri);
                if (uri != null) {
                    goToMain();
                    return;
                }
                // A launcher tap into an existing task just closes this screen, so the task
                // already in front stays as it is.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        boolean isFirstEnter = SharedPreferencesUtils.getInstance().getFirstEnter();
        if (isFirstEnter) {
            //是第一次进入，执行新手引导，倒计时6秒钟
            findViewById(R.id.first_container).setVisibility(View.VISIBLE);
            findViewById(R.id.default_container).setVisibility(View.GONE);
            // The flag is cleared as soon as the guide appears, so it shows only once even if the
            // user leaves early.
            SharedPreferencesUtils.getInstance().setFirstEnter(false);
            mSkipBtn = (TextView) findViewById(R.id.skipBtn);
            // Alpha 100 out of 255 makes the button background partly see-through.
            mSkipBtn.getBackground().setAlpha(100);
            mSkipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling stops onFinish from starting MainActivity a second time.
                    mTimer.cancel();
                    Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(i);
                    WelcomeActivity.this.finish();
                }
            });
            mTimer = new CountDownTimer(6000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {// 计时过程显示
                    // Integer division floors the seconds, so 5999 ms remaining shows "跳过(5s)".
                    mSkipBtn.setText("跳过" + "(" + millisUntilFinished / 1000 + "s)");
                }

                @Override
                public void onFinish() {// 计时完毕时触发
                    goToMain();
                }
            };
            // Sets the label to "(6s)" at once, without waiting for the timer's own first tick.
            mTimer.onTick(6000);
            mTimer.start();
            // Starts the chain step0 → step1 → step2 → step3, driven by AnimatorListenerImpl.
            animStep(R.id.step0);
        } else {
            findViewById(R.id.first_container).setVisibility(View.GONE);
            findViewById(R.id.default_container).setVisibility(View.VISIBLE);

            try {
                if (isOver5Min()) {//超过5分钟，显示闪屏
                    getSplashImage();
                } else {//默认启动显示
                    mHandler.postDelayed(splashThread, 1000);
                }
            } catch (ParseException e) {
                LogUtils.d(e.toString());
                goToMain();
            }
        }

    }

    private void animStep(int viewResId) {
        // Each step fades in over 1000 ms. The listener starts the next step when this one ends.
        rope = YoYo.with(new FadeInDownAnimator())
                .duration(1000)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .withListener(new AnimatorListenerImpl(viewResId))
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(findViewById(viewResId));
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The image URL goes to SplashActivity as the "splashImageUrl" extra.
     */
    private void goToSplash(String splashImageUrl) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("splashImageUrl", splashImageUrl);
        startActivity(intent);
        finish();
    }

    private boolean isOver5Min() throws ParseException {
        String openDate = SharedPreferencesUtils.getInstance().getOpenDate();
        Date nowdate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // The current time is saved before the comparison, so each launch is measured against the
        // previous launch. On the very first saved launch the stored date is empty, so this
        // returns false.
        SharedPreferencesUtils.getInstance().setOpenDate(sdf.format(nowdate));
        if (TextUtils.isEmpty(openDate)) {
            return false;
        }
        long minutes = getDatePoor(nowdate, sdf.parse(openDate));
        if (minutes > 5) {
            return true;
        }
        return false;
    }

    /**
     * 计算日期
     *
     * @param endDate     结束日期，较晚时间
     * @param startDate   开始日期，较早时间
     * @return 前者减后者相差的分钟数
     */
    private long getDatePoor(Date endDate, Date startDate) {
        long nm = 1000 * 60;// 一分钟的毫秒数
        long diff = endDate.getTime() - startDate.getTime();// 获得两个时间的毫秒时间差异
        return diff / nm;
    }

    private void getSplashImage() {
        Map<String, String> params = new HashMap<>();
        // Asks the launch-ad endpoint with "form" set to "APP".
        params.put("form", "APP");
        OkHttpUtils.getInstance().post(this, UrlManager.entryLaunchAd(), params, new BaseCallback<String>() {
            @Override
            public void onFailure(int code, Exception e) {
                LogUtils.d(e.toString());
                goToMain();
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    LogUtils.d(responseString);
                    JSONObject response = JSON.parseObject(responseString);
                    int code = response.getIntValue("code");
                    String msg = response.getString("msg");
                    if (code == 0) {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject launchImg = data.getJSONObject("launchImg");
                        final String splashImage = launchImg.getString("imgurl");
                        // The image is loaded as a bitmap first; SplashActivity opens only after
                        // it loads, and a load failure opens MainActivity.
                        Glide.with(WelcomeActivity.this).load(splashImage)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        goToSplash(splashImage);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);
                                        LogUtils.d("" + e);
                                        goToMain();
                                    }
                                });
                    } else {//下载失败
                        LogUtils.d(msg);
                        goToMain();
                    }
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                    goToMain();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rope != null) {
            rope.stop();
            rope = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        OkHttpUtils.getInstance().cancel(this);
        mHandler.removeCallbacks(splashThread);
    }

    /**
     * Chains the guide steps: the end of each step starts the next one. step3 falls to the default
     * case, which ends the chain.
     */
    private class AnimatorListenerImpl implements Animator.AnimatorListener {
        private int viewResId;

        AnimatorListenerImpl(int viewResId) {
            this.viewResId = viewResId;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            switch (viewResId) {
                case R.id.step0:
                    animStep(R.id.step1);
                    break;
                case R.id.step1:
                    animStep(R.id.step2);
                    break;
                case R.id.step2:
                    animStep(R.id.step3);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
