// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_reserve_orderinfo.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_reserve_orderinfo

import android.app.Activity
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.lansavex.phone.R
import com.lansavex.phone.widget.supertextview.SuperTextView

val Activity.address_label: TextView get() = findViewById<TextView>(R.id.address_label)
val Activity.pickup_label: SuperTextView get() = findViewById<SuperTextView>(R.id.pickup_label)
val Activity.listView: ListView get() = findViewById<ListView>(R.id.listView)
val Activity.time_label: SuperTextView get() = findViewById<SuperTextView>(R.id.time_label)
val Activity.disclaimer_label: SuperTextView get() = findViewById<SuperTextView>(R.id.disclaimer_label)
val Activity.total_price_label: TextView get() = findViewById<TextView>(R.id.total_price_label)
val Activity.submit: Button get() = findViewById<Button>(R.id.submit)
