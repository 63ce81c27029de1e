// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout/fragment_xmg_recommend.xml
// that the Kotlin files use, looked up by id as the plugin would generate them.
package kotlinx.android.synthetic.main.fragment_xmg_recommend

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.TextView
import com.lansavex.phone.R

val Fragment.recom_layout: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.recom_layout)
val Fragment.more_layout: TextView get() = view!!.findViewById<TextView>(R.id.more_layout)
val Fragment.recom_empty: TextView get() = view!!.findViewById<TextView>(R.id.recom_empty)
val Fragment.recom_recycler: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.recom_recycler)
val Fragment.bought_layout: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.bought_layout)
val Fragment.cabinet_layout: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.cabinet_layout)
val Fragment.cabinet_label: TextView get() = view!!.findViewById<TextView>(R.id.cabinet_label)
val Fragment.bought_recycler: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.bought_recycler)
