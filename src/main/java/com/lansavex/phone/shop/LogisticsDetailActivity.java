/*
 * Shows a parcel's courier name and tracking number and loads a tracking page in a WebView.
 * onCreate reads the url, cname and cno extras, fills the two labels, configures the WebView, and
 * then loads the url if it is not empty.
 */
package com.lansavex.phone.shop;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.util.LogUtils;

public class LogisticsDetailActivity extends BaseActivity {
    private static final String TAG = LogisticsDetailActivity.class.getName();

    private TextView logisticsNameLabel;
    private TextView logisticsNumberLabel;
    private WebView mWebView;

    private String mUrl;
    private String logisticsName;
    private String logisticsNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_logistics_detail);

        // Extras must be read before initView because the labels are filled from these fields.
        handleIntent();

        initView();

        loadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        LogUtils.d("initView");

        initNavigatorBar("物流信息");

        logisticsNameLabel = (TextView)findViewById(R.id.logistics_name_label);
        logisticsNameLabel.setText(logisticsName);
        logisticsNumberLabel = (TextView)findViewById(R.id.logistics_number_label);
        logisticsNumberLabel.setText(logisticsNumber);

        mWebView = (WebView)findViewById(R.id.webview_logistics_detail);
        setWebView();
    }

    /**
     * JavaScript is on and pages may open windows. The page is laid out at its own wide viewport
     * and zoomed out to fit. It can be pinch-zoomed without on-screen buttons, and text is kept at
     * 100 percent.
     */
    private void setWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setHorizontalScrollbarOverlay(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setVerticalScrollbarOverlay(false);

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    }

    /**
     * A missing extra leaves its field null.
     */
    private void handleIntent() {
        mUrl = getIntent().getStringExtra("url");
        logisticsName = getIntent().getStringExtra("cname");
        logisticsNumber = getIntent().getStringExtra("cno");
    }

    private void loadPage() {
        LogUtils.d("loadPage, mUrl is " + mUrl);
        // A missing or empty url is only logged; the labels still show and the WebView stays
        // blank.
        if (TextUtils.isEmpty(mUrl)) {
            LogUtils.d("empty url");
        } else {
            mWebView.loadUrl(mUrl);
        }
    };

    /**
     * Picks an initial scale from the display width in pixels, testing from the widest bound down.
     * Example: a width of 480 fails the 650 and 520 tests and passes 450, giving 85; a width of
     * 300 or less gives 40.
     */
    private void initialScale() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int cWidth = wm.getDefaultDisplay().getWidth();

        if (cWidth > 650) {
            mWebView.setInitialScale(135);
        }else if (cWidth > 520) {
            mWebView.setInitialScale(105);
        }else if (cWidth > 450) {
            mWebView.setInitialScale(85);
        }else if (cWidth > 300) {
            mWebView.setInitialScale(65);
        }else {
            mWebView.setInitialScale(40);
        }
    }
}
