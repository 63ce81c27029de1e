/*
 * Shows the user's bound card numbers in a ListView built in code, inside the hosting
 * CardMainActivity. setCardList copies numbers into a private list, and refreshData pushes that
 * list into the adapter and tells the activity whether its add-card button stays usable. onAttach
 * must run first because view creation relies on the stored activity. onViewCreated creates the
 * adapter with the activity as its card observer and does the first refresh.
 */
package com.lansavex.phone.activity.card

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

/**
 * 已有卡片页
 */
class CardListFragment : Fragment() {

    companion object {
        fun getInstance(): CardListFragment {
            return CardListFragment()
        }
    }

    private var mActivity: CardMainActivity? = null

    private var mAdapter: CardListAdapter? = null

    private var mListView: ListView? = null

    private val cardList = ArrayList<String>()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Only CardMainActivity can host this fragment, because any other context makes this cast
        // throw.
        mActivity = context as CardMainActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val mContainer = LinearLayout(mActivity!!)
        mListView = ListView(mActivity!!)
        mListView!!.divider = ColorDrawable(Color.TRANSPARENT)
        // Divider height and the margins below are raw pixels, so rows sit 40 px apart.
        mListView!!.dividerHeight = 40
        mListView!!.selector = ColorDrawable(Color.TRANSPARENT)
        mListView!!.isVerticalScrollBarEnabled = false
        mContainer.addView(mListView)
        val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        lp.leftMargin = 40
        lp.topMargin = 40
        lp.rightMargin = 40
        mListView!!.layoutParams = lp
        return mContainer
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter = CardListAdapter(mActivity!!)
        // Unbind requests from list rows go back to the activity through its unbindCard.
        mAdapter!!.setCardObservable(mActivity!!)
        mListView!!.adapter = mAdapter

        refreshData()
    }

    /**
     * 设置列表
     */
    fun setCardList(_cardList: ArrayList<String>?) {
        // A null or empty list leaves the previous numbers in place. When the last card is gone,
        // the activity removes this page instead.
        if (_cardList != null && _cardList.size > 0) {
            cardList.clear()
            cardList.addAll(_cardList)
        }
    }

    /**
     * 刷新数据
     */
    fun refreshData() {
        if (cardList != null) {
            mAdapter?.clear()
            mAdapter?.add(cardList)
        }
        // Needs the adapter from onViewCreated. The button stays enabled while fewer than three
        // rows exist: two cards give true, three give false.
        mActivity?.bindBtnState(mAdapter!!.count < 3)
    }
}
