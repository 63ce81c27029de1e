/*
 * Runs the session after a cabinet door is unlocked by scan. It shows the goods in the cabinet
 * through paged requests, and polls the scan-result endpoint every 3 s with the "sim" intent
 * extra. As the server reports the door opened, then closed, then an order status, the screen
 * moves from the open prompt to the take-goods view to a checkout progress view, and finally opens
 * the orders page or just closes. Four java.util.Timer/TimerTask pairs drive the phases: polling,
 * a 30 s no-action timeout, an 8-minute close-door reminder and a 12 s checkout timeout. Timer
 * tasks run on timer threads, so they post UI work with runOnUiThread. onDestroy cancels every
 * timer, and the flags mOpenStatus, mCloseNum, mProgress and mIsShown are shared between the poll
 * callback and the animation thread.
 */
package com.lansavex.phone.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.personal.UserOrdersActivity;
import com.lansavex.phone.adapter.OpenDoorGoodsListAdapter;
import com.lansavex.phone.dialog.NoticeDialog;
import com.lansavex.phone.entity.ScanGoodsHttpEntity;
import com.lansavex.phone.entity.ScanResHttpEntity;
import com.lansavex.phone.eventobj.TabEvent;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.ToastUtil;
import com.lansavex.phone.util.Utils;
import com.lansavex.phone.widget.EmptyLayout;
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout;
import com.lansavex.phone.widget.refreshlayout.api.RefreshLayout;
import com.lansavex.phone.widget.refreshlayout.footer.ClassicsFooter;
import com.lansavex.phone.widget.refreshlayout.header.ClassicsHeader;
import com.lansavex.phone.widget.refreshlayout.listener.OnLoadMoreListener;
import com.lansavex.phone.widget.refreshlayout.listener.OnRefreshListener;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 开门页面
 */
public class OpenDoorActivity extends BaseActivity {

    /**
     * Read from the launching intent's "sim" extra and sent with both the goods-list and the
     * scan-result requests.
     */
    private String mSim;

    private View mOpenLayout;
    private View mCloseLayout;
    private View mCheckOutLayout;//结算布局

    private Animation mInAnimation;
    private Animation mOutAnimation;

    private ProgressBar mProgressBar;
    private TextView mProgressText;

    /**
     * Counted up by the checkout animation thread from 0 to 990; the bar's max is 1000, so the bar
     * stops just short of full.
     */
    private int mProgress = 0;//结算动画
    /**
     * Cleared in onStop so the animation thread's loop ends when the page leaves the screen.
     */
    private boolean mIsShown = true;//结算动画开关
    private EmptyLayout mEmptyLayout;
    private GridView mGridView;
    private OpenDoorGoodsListAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * Makes the open view and the open-door reminder start only on the first poll that reports the
     * door open, not on every later poll.
     */
    private boolean mOpenStatus = false;//是否开过门
    /**
     * Incremented on every poll whose closestatus is true; the old-protocol branch ends the page
     * when it reaches exactly 2.
     */
    private int mCloseNum = 0;//关门次数

    private Button mHelpBtn1, mHelpBtn2;//求助反馈按钮

    private Timer mOpenDoorTimer;//开门超时定时器（8分钟后提示关门）
    private OpenDoorTask mOpenDoorTask;
    private Timer mTimeOutTimer;//用扫码开门一直没动作
    private TimeOutTask mTimeOutTask;
    private Timer mAccountTimer;//结算超时定时器
    private AccountTask mAccountTask;

    /**
     * Every stop method cancels and nulls both the Timer and its task, because a cancelled Timer
     * or TimerTask cannot be scheduled again; the next start then builds fresh ones.
     */
    private Timer mTimer;
    private PollingTask mTask;
    /**
     * All four durations are in milliseconds: 3000, 30000, 12000 and 8 × 60 × 1000 = 480000.
     */
    private final int POLLING_INTERVAL = 3 * 1000;//轮询时间
    private final int TIMEOUT_TIME = 30 * 1000;//超时时间
    private final int ACCOUNT_TIME = 12 * 1000;//结算超时时间
    private final int OPENDOOR_TIME = 8 * 60 * 1000;//开门提示时间

    /**
     * Built while the activity is constructed, so it binds to the main looper; this lets the
     * background animation thread reach the views through it.
     */
    private MyHandler mHandler = new MyHandler(this); // 结算动画

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_door);
        // Must be read before initView, because initView's first loadData already sends mSim.
        mSim = getIntent().getStringExtra("sim");
        initNavigatorBar(this.getString(R.string.please_open_door));
        initView();
        // Polling starts at once, together with the 30 s no-action countdown.
        startTimer();
        startTimeOutTimer();
    }

    private void initView() {
        mOpenLayout = findViewById(R.id.open_door_layout);
        mCloseLayout = findViewById(R.id.close_door_layout);
        mCheckOutLayout = findViewById(R.id.progress_layout);

        mInAnimation = AnimationUtils.loadAnimation(this, R.anim.view_right_in);
        mOutAnimation = AnimationUtils.loadAnimation(this, R.anim.view_left_out);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // A max of 1000 gives tenth-of-a-percent steps; MyHandler divides by 10 for the label, so
        // 537 is shown as "53%".
        mProgressBar.setMax(1000);
        mProgressText = (TextView) findViewById(R.id.progress_text);

        mHelpBtn1 = (Button) findViewById(R.id.help1);
        mHelpBtn2 = (Button) findViewById(R.id.help2);

        // Both help buttons open feedback and finish this page; the "preopen" and "afteropen" tags
        // tell the two moments apart, and onDestroy then stops the timers.
        mHelpBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OpenDoorActivity.this, FeedbackActivity.class);
                intent.putExtra("fcata", "preopen");
                startActivity(intent);
                finish();
            }
        });

        mHelpBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OpenDoorActivity.this, FeedbackActivity.class);
                intent.putExtra("fcata", "afteropen");
                startActivity(intent);
                finish();
            }
        });

        mEmptyLayout = (EmptyLayout) findViewById(R.id.empty_layout);
        mEmptyLayout.setNewBackgroundColor(Color.parseColor("#FFFFFF"));
        mGridView = (GridView) findViewById(R.id.list);
        mAdapter = new OpenDoorGoodsListAdapter(this);
        mGridView.setAdapter(mAdapter);

        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Offset 0 makes loadData clear the adapter, so a pull-to-refresh replaces the
                // list instead of appending to it.
                loadData(0);
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // When offline, only the load-more footer is ended and no request is sent.
                if (!Utils.isNetworkAvailable(OpenDoorActivity.this)) {
                    endRequest(true);
                } else {
                    // The offset is the number of items already shown; with 12 loaded, start=12
                    // asks for the next page of 12.
                    loadData(mAdapter.getCount());
                }
            }
        });

        mEmptyLayout.showLoading();
        loadData(0);
    }

    /**
     * Called from PollingTask on the polling timer's thread, once every 3 s. Each response is
     * checked in this order: overtime first, then door opened, then door closed. Because every
     * poll runs these checks again, the flags and the visibility test in showCheckOutView keep the
     * one-time steps from repeating.
     */
    public void getScanRes(String sim) {
        Map<String, String> map = new HashMap<>();
        map.put("sim", sim);
        OkHttpUtils.getInstance().post(this, UrlManager.getScanRes(), map, new BaseCallback<ScanResHttpEntity>() {
            @Override
            public void onFailure(int errorNo, Exception e) {
                ToastUtil.getInstance().showToast("请求超时");
            }

            @Override
            public void onSuccess(ScanResHttpEntity result) {

                // When the server reports overtime, polling and the no-action timeout stop. The
                // user can then close the page or go back to the scanner.
                if (result.data.overtime) {
                    LogUtils.v("自动落锁");
                    stopTimer();
                    stopTimeOutTimer();
                    SweetAlertDialog dialog = new SweetAlertDialog(OpenDoorActivity.this)
                            .setContentText(OpenDoorActivity.this.getString(R.string.close_door_tips))
                            .setCancelText(OpenDoorActivity.this.getString(R.string.loading_button))
                            .setConfirmText(OpenDoorActivity.this.getString(R.string.keep_scan))
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    finish();
                                }
                            })
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    startActivity(new Intent(OpenDoorActivity.this, CaptureActivity.class));
                                    finish();
                                }
                            });
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    if (result.data.openstatus && !mOpenStatus) {//开门
                        LogUtils.v("门开了");
                        mOpenStatus = true;
                        showOpenView();

                        // The door has opened, so the no-action timeout is dropped and the
                        // 8-minute close-door reminder starts.
                        stopTimeOutTimer();

                        startOpenDoorTimer();
                    }

                    if (result.data.closestatus) {// 关门
                        mCloseNum++;
                        LogUtils.v("关门" + mCloseNum);
                        // When closedoor is true, the checkout view is shown, but its timer and
                        // animation start only once. Status 3 refreshes tabs through EventBus with
                        // TabEvent(-1) and opens the orders page. Status 1 or 2 just finishes. Any
                        // other value keeps polling until a final status arrives or AccountTask
                        // fires after 12 s.
                        if (result.data.closedoor) { // 有上传关门情况的新版本
                            LogUtils.v("中间有关门动作上报，新版");
                            showCheckOutView();
                            if (result.data.orderstatus == 3) {//结算成功
                                stopAccountTimer();
                                stopTimer();
                                EventBus.getDefault().post(new TabEvent(-1));
                                startActivity(new Intent(OpenDoorActivity.this, UserOrdersActivity.class));
                                finish();
                                LogUtils.v("订单生成成功");
                            } else if (result.data.orderstatus == 1 || result.data.orderstatus == 2) {//无订单生成
                                LogUtils.v("无订单生成");
                                stopAccountTimer();
                                stopTimer();
                                finish();
                            }
                        } else {
                            LogUtils.v("中间没有关门动作上报，老版");
                            // Without a closedoor report, the page waits for the second closed
                            // poll, at least one 3 s interval after the first. Status 3 opens the
                            // orders page, and every other status still finishes the page.
                            if (mCloseNum == 2) {
                                if (result.data.orderstatus == 3) {//结算成功
                                    stopAccountTimer();
                                    EventBus.getDefault().post(new TabEvent(-1));
                                    startActivity(new Intent(OpenDoorActivity.this, UserOrdersActivity.class));
                                    LogUtils.v("订单生成成功");
                                }
                                finish();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Fires once, 30 s after onCreate, unless a poll reports the door open first and cancels it;
     * it stops polling and then shows the notice on the UI thread.
     */
    public class TimeOutTask extends TimerTask {
        @Override
        public void run() {
            stopTimer(); //超时后就不进行轮询
            // 显示开门没动作提示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NoticeDialog(OpenDoorActivity.this,
                            null,
                            null).show();
                }
            });
        }
    }

    /**
     * 轮询任务
     */
    public class PollingTask extends TimerTask {

        /**
         * Runs on the Timer's own thread; getScanRes only posts a request, and the callback does
         * the rest.
         */
        @Override
        public void run() {
            getScanRes(mSim);
        }
    }

    /**
     * Slides the open prompt out and the take-goods layout in; it is reached only once, guarded by
     * mOpenStatus.
     */
    private void showOpenView() {
        initNavigatorBar("已开门，请取货");
        mOpenLayout.startAnimation(mOutAnimation);
        mCloseLayout.startAnimation(mInAnimation);
        mCloseLayout.setVisibility(View.VISIBLE);
    }

    private void showCheckOutView() {
        // This visibility check makes repeated closed-door polls idempotent: the account timer and
        // the animation thread each start only once.
        if (mCheckOutLayout.getVisibility() == View.GONE) {
            startAccountTimer();

            mOpenLayout.setVisibility(View.GONE);

            mCloseLayout.clearAnimation(); // 先清除动画
            mCloseLayout.setVisibility(View.GONE);

            mCheckOutLayout.setVisibility(View.VISIBLE);
            initNavigatorBar(getString(R.string.check_out));
            // Increments mProgress every 5 ms, so 990 steps take about 5 s to reach 99%. The bar
            // then stays there until a final order status or a timeout. Each step sends one
            // message to mHandler, which updates the bar and the label.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ends early when onStop clears mIsShown.
                    while (mProgress < 990 && mIsShown) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mProgress++;
                        Message msg = Message.obtain();
                        msg.arg1 = mProgress;
                        mHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    /**
     * Reuses a Timer or task that already exists, and builds new ones only after stopTimer has
     * nulled them.
     */
    private void startTimer() {
        if (mTimer == null)
            mTimer = new Timer();

        if (mTask == null)
            mTask = new PollingTask();

        // A delay of 0 makes the first poll run right away, then one every POLLING_INTERVAL.
        mTimer.schedule(mTask, 0, POLLING_INTERVAL);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    private void startTimeOutTimer() {
        if (mTimeOutTimer == null)
            mTimeOutTimer = new Timer();

        if (mTimeOutTask == null)
            mTimeOutTask = new TimeOutTask();

        // One-shot: runs once after 30 s, not repeatedly.
        mTimeOutTimer.schedule(mTimeOutTask, TIMEOUT_TIME);
    }

    private void stopTimeOutTimer() {
        if (mTimeOutTimer != null) {
            mTimeOutTimer.cancel();
            mTimeOutTimer = null;
        }
        if (mTimeOutTask != null) {
            mTimeOutTask.cancel();
            mTimeOutTask = null;
        }
    }

    private void startOpenDoorTimer() {
        if (mOpenDoorTimer == null)
            mOpenDoorTimer = new Timer();

        if (mOpenDoorTask == null)
            mOpenDoorTask = new OpenDoorTask();

        // One-shot: runs once after 8 minutes; it is started only when the door first opens.
        mOpenDoorTimer.schedule(mOpenDoorTask, OPENDOOR_TIME);
    }

    private void stopOpenDoorTimer() {
        if (mOpenDoorTimer != null) {
            mOpenDoorTimer.cancel();
            mOpenDoorTimer = null;
        }
        if (mOpenDoorTask != null) {
            mOpenDoorTask.cancel();
            mOpenDoorTask = null;
        }
    }

    /**
     * Shows a single close-door reminder; confirming only dismisses it, and polling goes on.
     */
    public class OpenDoorTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SweetAlertDialog dialog = new SweetAlertDialog(OpenDoorActivity.this)
                            .setContentText(OpenDoorActivity.this.getString(R.string.please_close_door))
                            .setConfirmText(OpenDoorActivity.this.getString(R.string.i_know))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    dialog.setConfirmButtonStyle();
                }
            });
        }
    }

    private void startAccountTimer() {
        if (mAccountTimer == null)
            mAccountTimer = new Timer();

        if (mAccountTask == null)
            mAccountTask = new AccountTask();

        // One-shot: runs 12 s after the checkout view first appears; final order statuses cancel
        // it first.
        mAccountTimer.schedule(mAccountTask, ACCOUNT_TIME);
    }

    private void stopAccountTimer() {
        if (mAccountTimer != null) {
            mAccountTimer.cancel();
            mAccountTimer = null;
        }
        if (mAccountTask != null) {
            mAccountTask.cancel();
            mAccountTask = null;
        }
    }

    /**
     * If no final order status arrives within 12 s of checkout, this stops polling, tells the user
     * and closes the page.
     */
    public class AccountTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 结算超时，停止轮询并退出页面
                    stopTimer();
                    toast("结算超时");
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every timer is cancelled here, so no task fires after the page is gone; the pending
        // HTTP requests made with this activity are cancelled through OkHttpUtils as well.
        stopTimer();
        stopTimeOutTimer();
        stopOpenDoorTimer();
        stopAccountTimer();
        OkHttpUtils.getInstance().cancel(this);
    }

    @Override
    protected void onStop() {
        // Setting mIsShown to false is what ends the animation thread's loop; mProgress is also
        // reset so the loop condition fails.
        mProgress = 100;
        mIsShown = false;
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the page shows the loader and reloads the goods list from offset 0; the
        // timers kept running while the page was hidden, so the session goes on.
        mEmptyLayout.showLoading();
        loadData(0);
    }

    /**
     * Asks for pages of 12 items from offset start. A start of 0 clears the adapter before adding,
     * so the list is replaced; any other start appends to it.
     */
    private void loadData(final int start) {
        Map<String, String> map = new HashMap<>();
        map.put("start", String.valueOf(start));
        map.put("limit", "12");
        map.put("sim", mSim);
        OkHttpUtils.getInstance().post(this, UrlManager.getScanGoods(), map, new BaseCallback<ScanGoodsHttpEntity>() {
            @Override
            public void onFailure(int errorNo, Exception e) {
                endRequest(true);
                showErrorView("请求超时");
            }

            @Override
            public void onSuccess(ScanGoodsHttpEntity result) {
                try {
                    endRequest(true);
                    // Code 0 means success; any other code shows the server's msg as the error
                    // text.
                    if (result.code == 0) {
                        if (start == 0) {
                            mAdapter.clear();
                        }
                        // A null or empty glist adds nothing. The empty view appears only when the
                        // whole adapter is empty after the merge, so an empty later page keeps the
                        // items already shown.
                        if (result.data.glist != null && result.data.glist.size() > 0) {
                            mAdapter.add(result.data.glist);
                        }
                        if (mAdapter.getCount() == 0)
                            showEmptyView();
                        else
                            mEmptyLayout.hide();
                    } else {
                        showErrorView(result.msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(e.toString());
                }
            }
        });
    }

    /**
     * Ends both the refresh header and the load-more footer whichever of them started the request;
     * every caller passes true.
     */
    public void endRequest(boolean succ) {
        mRefreshLayout.finishRefresh(succ);
        mRefreshLayout.finishLoadMore(succ);
    }

    private void showErrorView(String errorMsg) {
        mEmptyLayout.setErrorMessage(errorMsg);
        mEmptyLayout.showError();
        endRequest(true);
    }

    private void showEmptyView() {
        mEmptyLayout.setEmptyMessage("未发现柜中商品");
        mEmptyLayout.setEmptyDrawable(R.drawable.icon_scan_empty);
        mEmptyLayout.showEmpty();
        endRequest(true);
    }

    /**
     * Static, holding the activity only through a WeakReference, so pending messages do not keep a
     * strong link to it.
     */
    static class MyHandler extends Handler {
        WeakReference<OpenDoorActivity> mActivityReference;

        MyHandler(OpenDoorActivity activity) {
            mActivityReference = new WeakReference<OpenDoorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The label uses the message's arg1, so 990 becomes "99%"; the bar reads the
            // activity's current mProgress instead.
            mActivityReference.get().mProgressText.setText(msg.arg1 / 10 + "%");
            mActivityReference.get().mProgressBar.setProgress(mActivityReference.get().mProgress);
        }
    }
}
