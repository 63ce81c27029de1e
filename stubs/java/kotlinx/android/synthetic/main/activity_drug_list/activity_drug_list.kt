// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_drug_list.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_drug_list

import android.app.Activity
import android.widget.GridView
import com.lansavex.phone.R
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout
import com.lansavex.phone.widget.tagflowlayout.TagFlowLayout

val Activity.refresh_layout: SmartRefreshLayout get() = findViewById<SmartRefreshLayout>(R.id.refresh_layout)
val Activity.tag_flowlayout: TagFlowLayout get() = findViewById<TagFlowLayout>(R.id.tag_flowlayout)
val Activity.empty_layout: EmptyLayout get() = findViewById<EmptyLayout>(R.id.empty_layout)
val Activity.gridView: GridView get() = findViewById<GridView>(R.id.gridView)
