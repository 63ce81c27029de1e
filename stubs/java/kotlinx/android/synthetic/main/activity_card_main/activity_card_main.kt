// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_card_main.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_card_main

import android.app.Activity
import android.support.v4.view.ViewPager
import android.widget.TextView
import com.lansavex.phone.R
import com.lansavex.phone.widget.viewpagerindicator.XCircleIndicator

val Activity.viewPager: ViewPager get() = findViewById<ViewPager>(R.id.viewPager)
val Activity.indicator: XCircleIndicator get() = findViewById<XCircleIndicator>(R.id.indicator)
val Activity.right_layout: TextView get() = findViewById<TextView>(R.id.right_layout)
val Activity.bottom_layout: TextView get() = findViewById<TextView>(R.id.bottom_layout)
