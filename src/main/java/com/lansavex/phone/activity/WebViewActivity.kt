/*
 * Shows the web page of a banner item inside this activity's WebView. onCreate first configures
 * the WebView, then reads the banner passed in the intent under the key "banner". It titles the
 * navigation bar with the banner's stitle, then either loads its jurl or shows an error in
 * empty_layout when jurl is empty. The WebViewClient set afterwards drives empty_layout through
 * each load: loading when a page starts, hidden when it finishes or fails. Links tapped inside the
 * page stay in this same WebView.
 */
package com.lansavex.phone.activity

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.text.TextUtils
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView

import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.entity.HomeHttpEntity
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.widget.EmptyLayout

import kotlinx.android.synthetic.main.activity_webview.*

class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        run {
            //允许使用 file:///协议打开网地址
            webView.settings.allowFileAccess = true
            webView.settings.defaultTextEncodingName = "utf-8"
            webView.settings.domStorageEnabled = true
            webView.settings.databaseEnabled = true
            webView.settings.supportZoom()
            webView.settings.javaScriptEnabled = true
            webView.settings.blockNetworkImage = false
            webView.settings.loadWithOverviewMode = true
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT   //使用缓存
            webView.settings.setAppCacheEnabled(true)
            // mixedContentMode only exists from Lollipop (API 21), so the setting is applied only
            // on those devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 此设置可以混合加载Http/Https（Https页面中的Http脚本不予加载）
                webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            // The only override forwards to the base class, so JavaScript confirm dialogs get the
            // default handling.
            webView.webChromeClient = object : WebChromeClient() {
                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    return super.onJsConfirm(view, url, message, result)
                }
            }
        }

        // The caller must put a BannerEntity into the intent under "banner", because its fields
        // are read directly below.
        val bannerItem = intent.getParcelableExtra<HomeHttpEntity.BannerEntity>("banner")


        //初始化导航栏
        initNavigatorBar(bannerItem.stitle)
        // TextUtils.isEmpty is true for both null and "", so either case shows the error instead
        // of loading.
        if (TextUtils.isEmpty(bannerItem.jurl)) {
            empty_layout.setErrorMessage("路径错误")
            empty_layout.showError()
        } else {
            webView.loadUrl(bannerItem.jurl)
        }

        // Every callback below acts on empty_layout, so its loading, hidden and error states
        // follow the WebView's page loads.
        webView.webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                empty_layout.showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                empty_layout.hide()
            }

            /**
             * 拦截url，只在本页加载 http/https 开头的地址
             */
            @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request!!.url.toString()
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url)
                }
                return true
            }

            /**
             * 拦截url，只在本页加载 http/https 开头的地址
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (url.startsWith("http") || url.startsWith("https")) {
                    view!!.loadUrl(url)
                }
                return true
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: android.net.http.SslError?) {
                // Cancelling makes the WebView stop loading a page whose certificate check failed,
                // so that page is not shown.
                handler!!.cancel()
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // An HTTP error status on a later page (not on an image or other part of a page,
                // nor on the starting page itself) reloads the banner's starting address, which
                // takes the user back to the first page.
                if (request?.isForMainFrame == true && request.url.toString() != bannerItem.jurl)
                    webView.loadUrl(bannerItem.jurl)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // The error is only logged. Hiding empty_layout leaves whatever the WebView itself
                // shows visible, with no error message of our own.
                LogUtils.d(error.toString())
                empty_layout.hide()
            }
        }


    }


}
