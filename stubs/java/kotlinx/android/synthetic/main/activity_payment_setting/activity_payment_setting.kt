// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_payment_setting.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_payment_setting

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.lansavex.phone.R

val Activity.container_layout: LinearLayout get() = findViewById<LinearLayout>(R.id.container_layout)
val Activity.icon: ImageView get() = findViewById<ImageView>(R.id.icon)
val Activity.name_label: TextView get() = findViewById<TextView>(R.id.name_label)
val Activity.flag_label: TextView get() = findViewById<TextView>(R.id.flag_label)
val Activity.open_switch: Switch get() = findViewById<Switch>(R.id.open_switch)
val Activity.default_btn: Button get() = findViewById<Button>(R.id.default_btn)
