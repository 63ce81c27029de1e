// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_redpacket_act_dtl.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_redpacket_act_dtl

import android.app.Activity
import android.widget.CheckBox
import android.widget.ListView
import com.lansavex.phone.R
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout

val Activity.refresh_layout: SmartRefreshLayout get() = findViewById<SmartRefreshLayout>(R.id.refresh_layout)
val Activity.redpackets_listview: ListView get() = findViewById<ListView>(R.id.redpackets_listview)
val Activity.involve_btn: CheckBox get() = findViewById<CheckBox>(R.id.involve_btn)
val Activity.empty_layout: EmptyLayout get() = findViewById<EmptyLayout>(R.id.empty_layout)
