/*
 * Shows a pull-to-refresh list of red-packet activities fetched from the server, and opens a
 * detail screen when a row is tapped. onCreate reads an optional "sim" extra, wires up the refresh
 * layout and list, shows the loading state and calls loadData. onRestart calls loadData again, so
 * the list reloads when the user returns. loadData posts sim and the stored location as params,
 * and its callback either refills the shared adapter or switches empty_layout to its empty or
 * error state.
 */
package com.lansavex.phone.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.adapter.CommonAdapter
import com.lansavex.phone.entity.RedPacketHttpEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.SharedPreferencesUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.FlexImageView
import kotlinx.android.synthetic.main.activity_redpacket_act.*
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class RedPacketActivity : BaseActivity() {
    private val adapter by lazy { ActivityAdapter() }
    /**
     * Set once in onCreate from the "sim" extra through toString, so an extra of any type becomes
     * a string. It stays null when the extra is missing or null, and then no sim param is sent.
     */
    private var sim: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redpacket_act)
        initNavigatorBar("")
        mTitle.setBackgroundResource(R.drawable.icon_title_redpacket_act)
        if (intent.hasExtra("sim")) {
            if (intent.extras.get("sim") != null) {
                sim = intent.extras.get("sim").toString()
            }
        }
        // Load-more is off because one response carries the whole list. Only a pull-down refresh
        // reloads it.
        refresh_layout.setEnableLoadMore(false)
        refresh_layout.setOnRefreshListener {
            loadData()
        }
        redpackets_listview.adapter = adapter
        redpackets_listview.setOnItemClickListener { _, _, position, _ ->
            val itemData = adapter.getItem(position) as RedPacketHttpEntity.RedPacketEntity
            // Passes the row's rid and aname to the detail screen as the "id" and "title" extras.
            startActivity<RedPacketDtlActivity>("id" to itemData.rid, "title" to itemData.aname)
        }
        empty_layout.showLoading()
        loadData()
    }

    override fun onRestart() {
        super.onRestart()
        loadData()
    }

    private fun loadData() {
        // With no network, no request is made. The loading view stays up for 3000 ms, then the
        // error view with its button replaces it.
        if (!Utils.isNetworkAvailable(this)) {
            empty_layout.showLoading()
            Handler().postDelayed({
                showErrorView("\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u662f\u5426\u5f00\u542f")
            }, 3000)
            return
        }
        val location = SharedPreferencesUtils.getInstance().dbLocation
        // LinkedHashMap keeps the params in insertion order: sim, then lnt, then lat.
        val params = LinkedHashMap<String, String>()
        if (sim != null && !TextUtils.isEmpty(sim)) {
            params["sim"] = sim!!
        }
        // Location is optional. When none is stored, the request carries at most the sim param.
        if (location != null) {
            params["lnt"] = location.mLongitude
            params["lat"] = location.mLatitude
        }
        OkHttpUtils.getInstance().post(this, UrlManager.getActivityList(), params, object : BaseCallback<RedPacketHttpEntity>() {
            // Ending the refresh here too keeps a failed pull-to-refresh from leaving its spinner
            // running.
            override fun onFailure(code: Int, e: Exception?) {
                refresh_layout.finishRefresh()
                empty_layout.setErrorMessage("\u8bf7\u6c42\u8d85\u65f6")
                empty_layout.showError()
            }

            override fun onSuccess(response: RedPacketHttpEntity) {
                empty_layout.hide()
                refresh_layout.finishRefresh()
                try {
                    // A code of 0 means success. Any other code shows the server's msg as the
                    // error.
                    if (response.code == 0) {
                        // Clearing first makes each load replace the rows rather than append them.
                        // A null or empty redbag leaves the adapter cleared and shows the empty
                        // view.
                        adapter.clear()
                        if (response.data.redbag != null && response.data.redbag.isNotEmpty()) {
                            adapter.add(response.data.redbag)
                        } else {
                            empty_layout.showEmpty()
                        }
                    } else {
                        empty_layout.setErrorMessage(response.msg)
                        empty_layout.showError()
                    }
                } catch (e: Exception) {
                    // Any exception while reading the response, such as a null data, is shown as
                    // the error text instead of escaping the callback.
                    empty_layout.setErrorMessage(e.toString())
                    empty_layout.showError()
                }
            }
        })
    }

    private fun showErrorView(errorMsg: String) {
        // Only this path turns the error button on. The failure callback keeps whatever setting
        // empty_layout already had. A pull-to-refresh made offline ends here too.
        refresh_layout.finishRefresh()
        empty_layout.setShowErrorButton(true)
        empty_layout.setErrorMessage(errorMsg)
        empty_layout.showError()
    }

    private inner class ActivityAdapter : CommonAdapter<RedPacketHttpEntity.RedPacketEntity>(this@RedPacketActivity) {

        override fun getItemResLayout(): Int = R.layout.item_redpacket_act

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(context).inflate(itemResLayout, null)
            val itemData = getItem(position) as RedPacketHttpEntity.RedPacketEntity
            view.find<TextView>(R.id.title_label).text = itemData.aname
            // A uflag of 0 shows the new tag, and any other value hides it.
            view.find<View>(R.id.new_tag_imgview).visibility = if (itemData.uflag == 0) View.VISIBLE else View.GONE
            val requestManager = Glide.with(context as Activity)
            val bitmapRequest = requestManager.load(itemData.rimg).asBitmap()
            // Glide hands the bitmap to the target that FlexImageView exposes, not to the view
            // itself.
            bitmapRequest.into(view.find<FlexImageView>(R.id.redpackets_imgview).target)
            // The last item swaps its divider for the bottom line
            if (position == count - 1) {
                view.find<View>(R.id.line).visibility = View.GONE
                view.find<View>(R.id.bottom_line).visibility = View.VISIBLE
            }
            return view
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels requests posted with this activity, so their callbacks don't touch views after
        // the screen is destroyed.
        OkHttpUtils.getInstance().cancel(this)
    }
}
