/*
 * Concrete shop page that renders a Weex bundle packaged in the app's assets. The base onCreate
 * has already read url and param and built the layout and the Weex instance, so this onCreate only
 * sets up the bar and calls loadWebView.
 */
package com.lansavex.phone.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;
import com.lansavex.phone.R;
import com.lansavex.phone.util.JsonMapHelper;
import com.lansavex.phone.util.Utils;

import java.util.HashMap;

public class ShopWebViewActivity extends IWebViewActivity {

    private static final String TAG = ShopWebViewActivity.class.getName();

    private String params;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNavigatorBar("");
        loadWebView();

    }

    @Override
    protected void initParam(Bundle bundle) {
        super.initParam(bundle);
        // A missing url becomes defaultUrl, and a missing param becomes empty.
        url = bundle.getString("url", defaultUrl);
        params = bundle.getString("param", "");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_shop_webview;
    }

    @Override
    protected void loadWebView() {
        // When offline, a progress dialog shows and an error message replaces it after 3000 ms.
        // The base onDestroy cancels this task if the page closes first.
        if (!Utils.isNetworkAvailable(ShopWebViewActivity.this)) {
            showProgressDialog();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorPage("请检查您的手机是否联网");
                }
            }, 3000);
            return;
        }

        // Reached only when the url extra was present but empty, because a missing url defaults to
        // defaultUrl.
        if (TextUtils.isEmpty(url)) {
            showLoadingPage();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorPage("无法获取页面路径");
                }
            }, 3000);
        } else {
            showWebView();
            // url is read as an asset path, and the script text is rendered with the options
            // below.
            mWXSDKInstance.render(TAG,
                    WXFileUtils.loadAsset(url, ShopWebViewActivity.this),
                    getOptions(), null, WXRenderStrategy.APPEND_ASYNC
            );
        }
    }

    @Override
    protected HashMap<String, Object> getOptions() {
        HashMap<String, Object> options = new HashMap<>();
        if (!TextUtils.isEmpty(params)) {
            options = JsonMapHelper.parseJSONString(params);
        }
        Log.d(TAG, "width = " + mViewGroup.getWidth() + ";height = " + mViewGroup.getHeight());
        options.put("bundleUrl", "file://android_assets/" + url);
        return options;
    }
}
