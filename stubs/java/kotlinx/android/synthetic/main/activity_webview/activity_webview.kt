// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_webview.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.webkit.WebView
import com.lansavex.phone.R
import com.lansavex.phone.widget.EmptyLayout

val Activity.webView: WebView get() = findViewById<WebView>(R.id.webView)
val Activity.empty_layout: EmptyLayout get() = findViewById<EmptyLayout>(R.id.empty_layout)
