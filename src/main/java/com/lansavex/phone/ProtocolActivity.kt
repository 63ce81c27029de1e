/*
 * Shows a page in a WebView under a title bar, taking the address and title from the intent extras
 * "url" and "title". If either extra is missing, it falls back to the bundled protocol.html asset
 * or a built-in default title.
 */
package com.lansavex.phone

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v4.app.FragmentActivity
import org.jetbrains.anko.onClick

class ProtocolActivity : FragmentActivity(){

    private var title:String = ""
    private var url:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = intent?.extras?.get("url")?.toString()?: "file:///android_asset/protocol.html"
        title = intent?.extras?.get("title")?.toString()?: "示例应用用户协议"
        setContentView(R.layout.activity_protocol)
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<LinearLayout>(R.id.navigation_back).onClick {
             finish()
        }
    }

    override fun onResume() {
        super.onResume()
        val webView = findViewById<WebView>(R.id.protocol_webView)
        // Loading here rather than in onCreate fetches the page again each time the activity
        // resumes.
        webView.loadUrl(url)
    }
}
