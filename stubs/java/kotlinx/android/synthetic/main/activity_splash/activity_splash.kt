// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_splash.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.lansavex.phone.R
import com.lansavex.phone.widget.FlexImageView

val Activity.skipBtn: TextView get() = findViewById<TextView>(R.id.skipBtn)
val Activity.action_text: TextView get() = findViewById<TextView>(R.id.action_text)
val Activity.action_image: ImageView get() = findViewById<ImageView>(R.id.action_image)
val Activity.flexImgView: FlexImageView get() = findViewById<FlexImageView>(R.id.flexImgView)
