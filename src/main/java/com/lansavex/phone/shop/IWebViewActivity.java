/*
 * Base screen that shows a Weex-rendered page inside an Android activity and tidies the app's
 * stack of such pages around checkout. onCreate reads parameters through the initParam hook,
 * inflates the subclass layout, then creates the Weex instance. That instance's render listener
 * inserts the rendered view, reports errors on the error page and, after a successful render,
 * closes earlier checkout or address pages found through ActivityManager. Activity lifecycle
 * events are forwarded to the Weex instance, which is torn down in onDestroy. Leaving the cashier
 * page with the back button or back key opens a dialog that can send the user to the to-pay tab of
 * the order list.
 */
package com.lansavex.phone.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.MainActivity;
import com.lansavex.phone.shop.weex.ActivityNavBarSetterImpl;
import com.lansavex.phone.util.ActivityManager;
import com.lansavex.phone.util.UltimateBar;
import com.lansavex.phone.util.statusbar.IStatusBarKt;
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lansavex.phone.http.UrlManager.ShopUrlManager.URL_ADDR_MANAGE;
import static com.lansavex.phone.http.UrlManager.ShopUrlManager.URL_CART;
import static com.lansavex.phone.http.UrlManager.ShopUrlManager.URL_CASHIER;
import static com.lansavex.phone.http.UrlManager.ShopUrlManager.URL_CONFIRM_ORDER;
import static com.lansavex.phone.http.UrlManager.ShopUrlManager.URL_NEW_ADDRESS;
import static com.lansavex.phone.http.UrlManager.ShopUrlManager.URL_OPT_GOODS;
import static com.lansavex.phone.http.UrlManager.ShopUrlManager.URL_ORDER_LIST;

/**
 * Subclasses supply the layout, the render options and the loading step. The url field identifies
 * which shop page an instance shows, and other instances match against it when closing pages.
 */
public abstract class IWebViewActivity extends BaseActivity {

    private static final String TAG = IWebViewActivity.class.getName();

    protected Handler mHandler;

    protected RelativeLayout mViewGroup;
    protected View mLoadingPage;
    protected View mErrorPage;
    protected TextView mErrorMsg;
    protected WXSDKInstance mWXSDKInstance;

    /**
     * Fallback when no url is supplied. It is the literal text url, not an empty string, so a
     * missing url extra does not trigger the empty-path handling in subclasses.
     */
    protected String defaultUrl = "url";

    protected String url = defaultUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigator bar setter is global to the Weex engine. It is installed only when none
        // exists, so the first activity to reach this line is the one passed to
        // ActivityNavBarSetterImpl.getInstance.
        IActivityNavBarSetter setter = WXSDKEngine.getActivityNavBarSetter();
        if (setter == null) {
            WXSDKEngine.setActivityNavBarSetter(ActivityNavBarSetterImpl.getInstance(this));
        }

        // Saved state takes precedence over intent extras. If neither exists, initParam is not
        // called and url stays at defaultUrl.
        if (savedInstanceState != null) {
            initParam(savedInstanceState);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            initParam(getIntent().getExtras());
        }

        // Parameters are read before the layout and the Weex instance are created, so url is
        // already set when a subclass renders. mHandler is created last, so initWeexInstance must
        // not use it.
        setContentView(getContentViewId());
        initWeexInstance();
        mHandler = new Handler();

    }

    protected void initParam(Bundle bundle) {

    }

    protected abstract int getContentViewId();

    /**
     * Requires the layout from getContentViewId to contain main_layout, errorPage, errorMsg and
     * loadingPage; the casts fail if those views have other types.
     */
    protected void initWeexInstance() {
        mViewGroup = (RelativeLayout) findViewById(R.id.main_layout);
        mErrorPage = findViewById(R.id.errorPage);
        mErrorMsg = (TextView) findViewById(R.id.errorMsg);
        mLoadingPage = findViewById(R.id.loadingPage);
        mWXSDKInstance = new WXSDKInstance(this);
        mWXSDKInstance.registerRenderListener(new IWXRenderListener() {
            @Override
            public void onViewCreated(WXSDKInstance instance, View view) {
                if (mViewGroup != null) {
                    mViewGroup.addView(view);
                }
            }

            @Override
            public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
                Log.d(TAG, "width = " + mViewGroup.getWidth() + ";height = " + mViewGroup.getHeight());
                // Rendering the order list closes the pages that led to it, and rendering the
                // new-address page closes the address list beneath it. Only the order-list check
                // ignores case.
                if (URL_ORDER_LIST.equalsIgnoreCase(url)) {
                    finishPaymentActivity();
                }
                if(URL_NEW_ADDRESS.equals(url)){
                    finishAddressActivity();
                }
                IWebViewActivity.this.mWXSDKInstance.onActivityCreate();
            }

            @Override
            public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
            }

            @Override
            public void onException(WXSDKInstance instance, String errCode, String msg) {
                // Any render exception replaces the page with the error view; errCode is not used.
                showErrorPage(msg);
            }
        });

    }

    /**
     * Walks the ActivityManager stack from the top down to index 1, so the activity at index 0 is
     * never closed. Walking downward keeps the indices still to be visited valid after a removal.
     * Example: for a stack Main, Cart, Confirm, Cashier, OrderList (size 5), i=4 keeps OrderList,
     * i=3 and i=2 remove Cashier and Confirm, i=1 removes Cart, and Main stays. The url constants
     * tested here all differ, so at most one branch fires for any index.
     */
    private void finishPaymentActivity() {
        int stackSize = ActivityManager.getAppManager().getStackSize();
        for (int i = stackSize - 1; i > 0; i--) {
            Activity activity = ActivityManager.getAppManager().getActivityAtIndex(i);
            if (activity instanceof IWebViewActivity) {
                String url = ((IWebViewActivity) activity).getUrl();
                if (URL_CONFIRM_ORDER.equals(url) || URL_CASHIER.equals(url)) {
                    ActivityManager.getAppManager().removeActivityAtIndex(i);
                    activity.finish();
                }

                if (URL_ADDR_MANAGE.equals(url)) {
                    ActivityManager.getAppManager().removeActivityAtIndex(i);
                    activity.finish();
                }
                if (URL_CART.equals(url) || URL_OPT_GOODS.equals(url)) {
                    ActivityManager.getAppManager().removeActivityAtIndex(i);
                    activity.finish();
                }
            }
        }

    }

    /**
     * Same top-down walk as finishPaymentActivity, but it closes only address-management pages
     * above index 0.
     */
    private void finishAddressActivity() {
        int stackSize = ActivityManager.getAppManager().getStackSize();
        for (int i = stackSize - 1; i > 0; i--) {
            Activity activity = ActivityManager.getAppManager().getActivityAtIndex(i);
            if (activity instanceof IWebViewActivity) {
                String url = ((IWebViewActivity) activity).getUrl();
                if (URL_ADDR_MANAGE.equals(url)) {
                    ActivityManager.getAppManager().removeActivityAtIndex(i);
                    activity.finish();
                }

            }
        }

    }

    /**
     * The title argument is not used. Makes the bar transparent, sizes the status_bar placeholder
     * to the real status-bar height, and routes the back button through back(), so the cashier
     * prompt also applies to taps.
     */
    @Override
    protected void initNavigatorBar(String title) {
        UltimateBar.newTransparentBuilder()
                .build(this)
                .apply();
        IStatusBarKt.applay(this, true);
        View status_bar = findViewById(R.id.status_bar);
        status_bar.getLayoutParams().height = getStatusBarHeight();
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void onStart() {
        // Weex is told about start, resume, pause and stop before the framework call. The null
        // check matters because onDestroy clears the field.
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStart();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityResume();
        }
        super.onResume();
    }


    @Override
    protected void onPause() {
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before destroy so no render callback reaches this activity
        // afterwards. Clearing the handler also cancels delayed error-page tasks posted by
        // subclasses, which would otherwise touch the views of a finished activity.
        super.onDestroy();
        if (null != mWXSDKInstance) {
            mWXSDKInstance.onActivityDestroy();
            mWXSDKInstance.registerRenderListener(null);
            mWXSDKInstance.destroy();
            mWXSDKInstance = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    protected abstract HashMap<String, Object> getOptions();

    protected abstract void loadWebView();

    public String getUrl() {
        return url;
    }

    protected void showWebView() {
        dismissProgressDialog();
        mViewGroup.setVisibility(View.VISIBLE);
        mErrorPage.setVisibility(View.GONE);

    }

    /**
     * Hides the page container and shows the error view; a null or empty message falls back to the
     * network_disable string resource.
     */
    protected void showErrorPage(String errorMsg) {
        dismissProgressDialog();
        mViewGroup.setVisibility(View.GONE);
        mErrorPage.setVisibility(View.VISIBLE);
        mErrorMsg.setText(TextUtils.isEmpty(errorMsg) ? getResources().getString(R.string.network_disable) : errorMsg);
    }

    /**
     * Both content areas stay hidden while the progress dialog shows; showWebView or showErrorPage
     * must follow to make anything visible again.
     */
    protected void showLoadingPage() {
        showProgressDialog();
        mViewGroup.setVisibility(View.GONE);
        mErrorPage.setVisibility(View.GONE);
    }

    @Override
    public void back() {
        if (URL_CASHIER.equals(url)) {
            showPayDialog();
        } else {
            super.back();
        }
    }

    private void showPayDialog() {
        // Only the confirm button gets a listener here, and it leads to the order list. The dialog
        // cannot be dismissed by tapping outside or pressing back.
        SweetAlertDialog dialog = new SweetAlertDialog(this).setContentText("24小时内未支付，订单将被取消？").setCancelText("继续支付").setConfirmText("暂不支付").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                goToOrderList();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void goToOrderList() {
        try {
            // Returns to MainActivity first so the new order-list page sits directly above it. The
            // selectTab value topay travels as the param extra, which ShopWebViewActivity turns
            // into render options. When that page renders, finishPaymentActivity clears any
            // remaining checkout pages.
            ActivityManager.getAppManager().returnToActivity(MainActivity.class);
            Intent intent = new Intent(this, ShopWebViewActivity.class);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("selectTab", "topay");
            intent.putExtra("param", jsonObject.toString());
            intent.putExtra("url", URL_ORDER_LIST);
            intent.putExtra("title", "我的订单");
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Handles only the key-down event of the back key on the cashier page. It returns true so
        // the system does not also finish the activity; every other key goes to the base class.
        if (KeyEvent.ACTION_DOWN == event.getAction() && keyCode == KeyEvent.KEYCODE_BACK && URL_CASHIER.equals(url)) {
            showPayDialog();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
