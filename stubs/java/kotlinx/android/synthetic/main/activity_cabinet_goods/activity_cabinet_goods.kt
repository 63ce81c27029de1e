// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/activity_cabinet_goods.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.activity_cabinet_goods

import android.app.Activity
import android.widget.GridView
import com.lansavex.phone.R
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout

val Activity.refresh_layout: SmartRefreshLayout get() = findViewById<SmartRefreshLayout>(R.id.refresh_layout)
val Activity.empty_layout: EmptyLayout get() = findViewById<EmptyLayout>(R.id.empty_layout)
val Activity.gridView: GridView get() = findViewById<GridView>(R.id.gridView)
