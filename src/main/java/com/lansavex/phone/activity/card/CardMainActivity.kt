/*
 * Card management screen: a ViewPager whose page 0 becomes a card list when cards exist, in front
 * of a card state page, with a page indicator kept in step. loadData fetches up to three bound
 * cards, and initView adds or removes the list page to match. Adding and unbinding both open
 * InputVerificationDialog, with 2 or 3 as its last argument. tabEventBus treats TabEvent types 2
 * and 3 as reload and send-unbind. unbindCard stores the card number in a field that
 * unBindCardRequest later reads, so the two must run in that order.
 */
package com.lansavex.phone.activity.card

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.dialog.InputVerificationDialog
import com.lansavex.phone.dialog.InputPwdDialog
import com.lansavex.phone.eventobj.TabEvent
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.SharedPreferencesUtils
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog
import kotlinx.android.synthetic.main.activity_card_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.onClick

/**
 * 卡片管理主页
 */
class CardMainActivity : BaseActivity(), CardListAdapter.CardObservable {

    /**
     * Adapter
     */
    var mAdapter: CardFragmentAdapter? = null

    /**
     * 存放等待操作的卡号，等待验证码输入成功后在回调函数里获取
     */
    private var unbindCardNo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration is paired with the unregister in onDestroy, so events stop reaching a
        // destroyed activity.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_card_main)
        initNavigatorBar("卡管理")
        mAdapter = CardFragmentAdapter(supportFragmentManager)
        // The pager starts with one page; the list page is inserted ahead of it only once cards
        // arrive.
        mAdapter!!.add(0, CardStateFragment.getInstance())
        viewPager.adapter = mAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                indicator.setCurrentPage(position)
            }

        })
        // Starts at the initial count of one; initView resets it after every load.
        indicator.setPageTotalCount(mAdapter!!.count)
        right_layout.onClick {
            SweetAlertDialog(this@CardMainActivity).apply {
                setConfirmText("我知道了")
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setConfirmClickListener { dismiss() }
                show()
                setConfirmButtonStyle()
                setCustomView(LayoutInflater.from(this@CardMainActivity)
                        .inflate(R.layout.dialog_card_get, null))
            }
        }
        bottom_layout.onClick {
            val phoneNum = SharedPreferencesUtils.getInstance().phone
            // The last argument 2 matches the event type that tabEventBus answers with loadData.
            InputVerificationDialog(this@CardMainActivity, phoneNum, 0, InputPwdDialog.FROM_CARD_BIND).show()
        }
        loadData()
    }

    /**
     * 加载数据
     */
    private fun loadData() {
        showProgressDialog()
        // Asks for at most three cards, which matches the three-card limit on the add button in
        // CardListFragment.refreshData.
        val params = mapOf("start" to "0", "limit" to "3")

        OkHttpUtils.getInstance().post(this, UrlManager.getCardList(), params, object : BaseCallback<String>() {
            // Every failure, whatever its code, is shown to the user as a timeout.
            override fun onFailure(code: Int, e: Exception?) {
                LogUtils.d(e.toString())
                dismissProgressDialog()
                toast("请求超时")
            }

            override fun onSuccess(responseString: String) {
                LogUtils.d(responseString)
                dismissProgressDialog()
                // Malformed JSON or a missing data or card_list throws here, and the catch toasts
                // the exception message.
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    // Only code 0 counts as success; any other code shows the server's msg.
                    if (code == 0) {
                        val card_list = response.getJSONObject("data").getJSONArray("card_list")
                        initView(card_list)
                    } else {
                        toast(msg)
                    }
                } catch (e: Exception) {
                    LogUtils.d(e.toString())
                    toast(e.message)
                }
            }
        })
    }

    /**
     * 初始化界面
     *
     * @param datas 之前已绑定的卡列表
     */
    private fun initView(datas: JSONArray?) {
        val cardList = ArrayList<String>()
        if (datas != null) {
            for (data in datas) {
                // A non-object element throws here and ends in onSuccess's catch. A missing cardid
                // becomes the string "null" through Kotlin's nullable toString.
                data as JSONObject
                cardList.add(data["cardid"].toString())
            }
        }

        // Two pages means a list page at 0 plus the state page. With no cards, page 0 is dropped
        // and only the state page is left. With cards and only one page, say on a first load with
        // two cards, the list page is inserted and the count becomes 2.
        if (cardList.size == 0) {
            if (mAdapter!!.count > 1)
                mAdapter!!.remove(0)
        } else {
            if (mAdapter!!.count == 1)
                mAdapter!!.add(0, CardListFragment.getInstance())

            mAdapter!!.setDatas(cardList)
        }

        // After the page set changes, the pager returns to page 0 and the indicator total is
        // updated to the new count.
        mAdapter!!.notifyDataSetChanged()
        viewPager.setCurrentItem(0, true)
        indicator.setPageTotalCount(mAdapter!!.count)
    }

    /**
     * 底部添加卡片按钮状态改变
     *
     * @param isEnable true:可点击，false:不可点击
     */
    fun bindBtnState(isEnable: Boolean) {
        // The disabled state is shown by half opacity, and clicks are blocked as well.
        if (isEnable) {
            bottom_layout.alpha = 1f
            bottom_layout.isClickable = true
        } else {
            bottom_layout.alpha = 0.5f
            bottom_layout.isClickable = false
        }
    }

    override fun unbindCard(cardNo: String) {
        // Stored before the dialog so the later unbind request, started by a type 3 event, knows
        // which card to send.
        unbindCardNo = cardNo
        SweetAlertDialog(this).apply {
            setTitleText("解绑确认")
            setContentText("解绑后该卡无法开门使用，确认解绑？")
            setCancelText("取消")
            setConfirmText("继续解绑")
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setConfirmClickListener {
                dismiss()
                val phoneNum = SharedPreferencesUtils.getInstance().phone
                // The last argument 3 matches the event type that tabEventBus answers with
                // unBindCardRequest.
                InputVerificationDialog(this@CardMainActivity, phoneNum, 0, InputPwdDialog.FROM_CARD_UNBIND).show()
            }
            show()
        }
    }

    /**
     * 解绑请求
     */
    private fun unBindCardRequest() {
        showProgressDialog()
        val params = mapOf("cardid" to unbindCardNo)

        OkHttpUtils.getInstance().post(this, UrlManager.unBindCard(), params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                dismissProgressDialog()
                toast("请求超时")
            }

            override fun onSuccess(responseString: String) {
                LogUtils.d(responseString)
                dismissProgressDialog()
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    if (code == 0) {
                        // On success the whole list is reloaded, so the unbound card disappears
                        // and the page set is rebuilt.
                        loadData()
                    } else {
                        toast(msg)
                    }
                } catch (e: Exception) {
                    toast(e.message)
                }
            }
        })
    }

    /**
     * 监听EventBus事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun tabEventBus(event: TabEvent) {
        // MAIN thread mode lets both branches touch dialogs and views directly; other event types
        // are ignored.
        if (event.mTabType == 2) {
            loadData()
        } else if (event.mTabType == 3) {
            unBindCardRequest()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
