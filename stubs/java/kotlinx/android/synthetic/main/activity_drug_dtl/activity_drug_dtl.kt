// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_drug_dtl.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_drug_dtl

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.lansavex.phone.R
import com.lansavex.phone.widget.ObservableScrollView
import com.lansavex.phone.widget.banner.Banner

/**
 * Each read calls findViewById again, unlike the plugin, which caches every looked-up view per
 * activity.
 */
val Activity.container: RelativeLayout get() = findViewById<RelativeLayout>(R.id.container)
val Activity.header: RelativeLayout get() = findViewById<RelativeLayout>(R.id.header)
val Activity.navigation_back: LinearLayout get() = findViewById<LinearLayout>(R.id.navigation_back)
val Activity.title_imgView: SimpleDraweeView get() = findViewById<SimpleDraweeView>(R.id.title_imgView)
val Activity.observe_scrollview: ObservableScrollView get() = findViewById<ObservableScrollView>(R.id.observe_scrollview)
val Activity.banner: Banner get() = findViewById<Banner>(R.id.banner)
val Activity.submit: Button get() = findViewById<Button>(R.id.submit)
val Activity.price_label: TextView get() = findViewById<TextView>(R.id.price_label)
val Activity.name_label: TextView get() = findViewById<TextView>(R.id.name_label)
val Activity.num_label: TextView get() = findViewById<TextView>(R.id.num_label)
val Activity.contents_label: TextView get() = findViewById<TextView>(R.id.contents_label)
