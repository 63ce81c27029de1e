/*
 * Binds each JSONObject in the list to one red-packet row and reuses inflated rows through a
 * ViewHolder kept in the view's tag. The constructor's flag sets one style for every row: it picks
 * the background and the status icon. The price, title, condition and date texts come from the
 * item's JSON fields. getView first gets or builds the holder, then applies the flag style, then
 * fills the texts only when getItem returns non-null.
 */
package com.lansavex.phone.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.R
import com.lansavex.phone.activity.personal.UserRedPackets
import org.jetbrains.anko.backgroundResource

class RedPacketsAdapter(activity: Activity, dataList: MutableList<JSONObject>,
                        private var flag: String = UserRedPackets.RedPackets.notuse.flag):
        CommonAdapter<JSONObject>(activity, dataList) {
    override fun getItemResLayout(): Int {
        return R.layout.item_redpackets
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        // A new row is inflated and its child views are looked up once. A recycled row gets its
        // holder back from the tag instead, so the tag of every row this adapter builds holds a
        // ViewHolder.
        val convertView = if (convertView == null) {
            holder = ViewHolder()
            val conentView = LayoutInflater.from(context).inflate(itemResLayout, null)
            holder.priceLayout = conentView.findViewById(R.id.price_layout)
            holder.priceLabel = conentView.findViewById(R.id.price_label)
            holder.titleLabel = conentView.findViewById(R.id.title_label)
            holder.conditionLabel = conentView.findViewById(R.id.condition_label)
            holder.sTimeLabel = conentView.findViewById(R.id.stime_label)
            holder.eTimeLabel = conentView.findViewById(R.id.etime_label)
            holder.statusImgView = conentView.findViewById(R.id.status_imgview)
            conentView.tag = holder
            conentView
        }else{
            holder = convertView.tag as ViewHolder
            convertView
        }

        // A flag that matches none of the three RedPackets values leaves the background and icon
        // as the layout or the reused row had them.
        when (flag) {
            UserRedPackets.RedPackets.notuse.flag -> {
                holder.priceLayout.backgroundResource = R.drawable.bg_redpackets_notuse
                holder.statusImgView.setImageResource(R.drawable.icon_redpackets_notuse)
            }
            UserRedPackets.RedPackets.isuse.flag -> {
                holder.priceLayout.backgroundResource = R.drawable.bg_redpackets_isuse
                holder.statusImgView.setImageResource(R.drawable.icon_redpackets_isuse)
            }
            // Expired packets use the same background as used ones, but they hide the status icon
            // instead of setting a different one.
            UserRedPackets.RedPackets.isdue.flag -> {
                holder.priceLayout.backgroundResource = R.drawable.bg_redpackets_isuse
                holder.statusImgView.visibility = View.GONE
            }
        }

        val itemData = getItem(position)
        // When getItem gives null, the row keeps the texts it showed before.
        if(itemData != null){
            holder.priceLabel.text = itemData.getString("cmoney")
            holder.titleLabel.text = itemData.getString("title")
            // The condition joins minamout with the daily hstart-hend window only for timetype
            // "2". For example, minamout "100", hstart "9" and hend "18" give "满100可用，每天9-18有效",
            // and any other timetype gives just "满100可用".
            holder.conditionLabel.text = if(itemData.getString("timetype") == "2")
                "满" + itemData.getString("minamout") + "可用，每天" + itemData.getString("hstart") + "-" + itemData.getString("hend") + "有效"
            else
                "满" + itemData.getString("minamout") + "可用"
            // The start and end times are shown as stored in the JSON, behind a fixed label, with
            // no date formatting.
            holder.sTimeLabel.text = "生效时间：" + itemData.getString("stime")
            holder.eTimeLabel.text = "到期时间：" + itemData.getString("etime")
        }

        return convertView
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById. Every field is set in the
     * inflate branch before the holder is stored in the tag.
     */
    private class ViewHolder{
        lateinit var priceLayout: View
        lateinit var priceLabel: TextView
        lateinit var titleLabel: TextView
        lateinit var conditionLabel: TextView
        lateinit var sTimeLabel: TextView
        lateinit var eTimeLabel: TextView
        lateinit var statusImgView: ImageView
    }
}
