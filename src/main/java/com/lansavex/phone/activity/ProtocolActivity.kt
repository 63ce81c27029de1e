/*
 * Shows a page in a WebView under the shared header. When no extras are given, it falls back to
 * the bundled protocol.html asset and the user-agreement title. onCreate reads url and title and
 * builds the layout, and onResume then loads url into the WebView found by R.id.protocol_webView.
 */
package com.lansavex.phone.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout

import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.find
import org.jetbrains.anko.include
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.webView

class ProtocolActivity : BaseActivity() {
    private lateinit var url: String
    private lateinit var title: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each extra falls back on its own, so a url can be given without a title; a non-String
        // value is converted with toString.
        url = if (intent != null && intent.extras != null && intent.extras.get("url") != null) {
            intent.extras.get("url").toString()
        } else "file:///android_asset/protocol.html"
        title = if (intent != null && intent.extras != null && intent.extras.get("title") != null) {
            intent.extras.get("title").toString()
        } else "小卖柜用户协议"
        linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundColor = Color.parseColor("#F6F6F6")
            include<View>(R.layout.header_layout)
            webView {
                id = R.id.protocol_webView
            }.lparams(matchParent, matchParent)
        }
        initNavigatorBar(title)
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate reloads the page every time the activity resumes,
        // for example after returning from another screen.
        find<WebView>(R.id.protocol_webView).loadUrl(url)
    }
}
