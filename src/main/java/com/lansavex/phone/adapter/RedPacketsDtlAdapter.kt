/*
 * Binds each JSONObject to a red-packet detail row, using the same item layout as the list
 * adapter. Rows are reused through a ViewHolder stored in the view's tag. The texts come from the
 * item's JSON fields, and a validity line is built from a day count. The background is always the
 * not-used style, and only the status icon changes with flag.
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
import org.jetbrains.anko.backgroundResource

class RedPacketsDtlAdapter(activity: Activity, dataList: MutableList<JSONObject>,
                           private var flag: Int = 0): CommonAdapter<JSONObject>(activity, dataList) {
    /**
     * Only later getView calls read the new value. Rows already on screen keep their icon until
     * they are bound again.
     */
    fun setFlag(flag: Int) {
        this.flag = flag
    }

    override fun getItemResLayout(): Int {
        return R.layout.item_redpackets
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val convertView = if (convertView == null) {
            holder = ViewHolder()
            val conentView = LayoutInflater.from(context).inflate(itemResLayout, null)
            holder.priceLayout = conentView.findViewById(R.id.price_layout)
            holder.priceLabel = conentView.findViewById(R.id.price_label)
            holder.titleLabel = conentView.findViewById(R.id.title_label)
            holder.conditionLabel = conentView.findViewById(R.id.condition_label)
            // The layout's start-time label shows the validity line here, and the end-time label
            // is never looked up or filled.
            holder.validateLabel = conentView.findViewById(R.id.stime_label)
            holder.statusImgView = conentView.findViewById(R.id.status_imgview)
            conentView.tag = holder
            conentView
        }else{
            holder = convertView.tag as ViewHolder
            convertView
        }

        val itemData = getItem(position)
        // The style is also set inside this null check, so a null item leaves a recycled row's
        // background and icon unchanged.
        if(itemData != null){
            holder.priceLabel.text = itemData.getString("cmoney")
            holder.titleLabel.text = itemData.getString("title")
            // This uses the same rule as the list adapter: for timetype "2", minamout "50", hstart
            // "8" and hend "20" give "满50可用，每天8-20有效".
            holder.conditionLabel.text = if(itemData.getString("timetype") == "2")
                "满" + itemData.getString("minamout") + "可用，每天" + itemData.getString("hstart") + "-" + itemData.getString("hend") + "有效"
            else
                "满" + itemData.getString("minamout") + "可用"
            // dueday is a count of days, so "7" gives "7天内使用有效".
            holder.validateLabel.text = itemData.getString("dueday") + "天内使用有效"

            holder.priceLayout.backgroundResource = R.drawable.bg_redpackets_notuse
            // Only flag 1 shows the not-involved icon. Any other value, including the default 0,
            // shows the involved icon.
            if(flag == 1){
                holder.statusImgView.setImageResource(R.drawable.icon_redpackets_notinvolved)
            }else{
                holder.statusImgView.setImageResource(R.drawable.icon_redpackets_involved)
            }
        }

        return convertView
    }

    private class ViewHolder{
        lateinit var priceLayout: View
        lateinit var priceLabel: TextView
        lateinit var titleLabel: TextView
        lateinit var conditionLabel: TextView
        lateinit var validateLabel: TextView
        lateinit var statusImgView: ImageView
    }
}
