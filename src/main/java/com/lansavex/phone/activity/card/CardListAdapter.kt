/*
 * Shows card numbers as masked rows in a ListView, each with an unbind button hidden by default.
 * Tapping a row's container toggles that button with an expand or collapse animation. The button's
 * tag records the state: 1 when shown, 0 when hidden. Tapping the button passes the card number,
 * without spaces, to the registered CardObservable. When the last row expands or collapses, the
 * list scrolls once the animation ends.
 */
package com.lansavex.phone.activity.card

import android.app.Activity
import android.os.Build
import android.support.annotation.RequiresApi
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ListView
import android.widget.TextView

import com.lansavex.phone.adapter.CommonAdapter
import com.lansavex.phone.widget.anim.ExpandCollapseAnimation
import com.lansavex.phone.widget.supertextview.SuperTextView

import org.jetbrains.anko.onClick

class CardListAdapter(context: Activity) : CommonAdapter<String>(context) {

    interface CardObservable {
        /**
         * Defaults to an empty card number when called without an argument.
         */
        fun unbindCard(cardNo:String = "")
    }

    private var cardObservable: CardObservable? = null
    private var parent: ViewGroup? = null
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun getView(position: Int, _convertView: View?, viewGroup: ViewGroup?): View {
        var convertView = _convertView
        // The parent is remembered so animateView can scroll it when the last row animates.
        this.parent = viewGroup

        val holder: ViewHolder
        if (convertView == null) {
            convertView = inflater.inflate(itemResLayout, parent, false)
            holder = ViewHolder()

            holder.mContainer = convertView.findViewById(com.lansavex.phone.R.id.container) as View
            holder.mCardNo = convertView.findViewById(com.lansavex.phone.R.id.card_num_label) as TextView
            holder.mUnbindBtn = convertView.findViewById(com.lansavex.phone.R.id.unbind_label) as SuperTextView

            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val cardNo = getItem(position)
        holder.mCardNo!!.text = encryptCardNo(cardNo)

        //添加点击事件
        holder.mContainer!!.onClick {
            // The button's tag must already hold an integer string before the first tap, since
            // parseInt reads it here. A value of 1 means the button is shown, so the tap collapses
            // it.
            val value = Integer.parseInt(holder.mUnbindBtn!!.tag.toString())
            if (value == 1) {
                animateView(holder.mUnbindBtn!!, 0, position)
                holder.mUnbindBtn!!.tag = 0
            } else {
                animateView(holder.mUnbindBtn!!, 1, position)
                holder.mUnbindBtn!!.tag = 1
            }
        }

        // Every bind resets the button to GONE and its tag to 0, so a recycled row starts collapsed.
        holder.mUnbindBtn!!.visibility = View.GONE
        holder.mUnbindBtn!!.tag = 0
        holder.mUnbindBtn!!.onClick{
            if (cardObservable != null){

                // Spaces are removed so the observer receives the bare digits, e.g. "6222 0212"
                // becomes "62220212".
                cardObservable!!.unbindCard(cardNo.replace(" ",""))
            }
        }

        return convertView!!
    }

    override fun getItemResLayout(): Int {
        return com.lansavex.phone.R.layout.item_card_list
    }

    fun setCardObservable(cardObservable: CardObservable) {
        this.cardObservable = cardObservable
    }

    inner class ViewHolder {
        var mCardNo: TextView? = null
        var mUnbindBtn: SuperTextView? = null
        var mContainer: View? = null
    }

    /**
     * 加密银行卡号
     */

    private fun encryptCardNo(cardNo: String): String {
        // Spaces are stripped first. Numbers of 12 or more characters keep the first four and
        // everything from index 8 on. For example, "6222 0212 3456 7890" becomes
        // "6222021234567890" and then "6222 **** 34567890". Shorter numbers are shown unmasked.
        var _cardNo = if (TextUtils.isEmpty(cardNo)) "" else cardNo
                                .replace(" ", "")
        if (_cardNo.length >= 12) {
            _cardNo = _cardNo.substring(0, 4) + " **** " + _cardNo.substring(8)
        }

        return _cardNo
    }

    private fun animateView(target: View, type: Int, position: Int) {
        // type 1 expands the target and 0 collapses it, matching the tag values set by the row
        // click.
        val anim = ExpandCollapseAnimation(target, type)
        anim.duration = 300
        target.startAnimation(anim)
        // Only the last row gets a listener. After the 300 ms animation, a ListView parent scrolls
        // by the button's bottom offset over 600 ms, which brings the revealed button into view.
        if (position == this.count - 1) {
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    if (parent is ListView) {
                        (parent as ListView).smoothScrollBy(target.bottom, 600)
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
        }
    }
}
