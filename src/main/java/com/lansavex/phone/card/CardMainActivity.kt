/*
 * Shows the user's bound cards in a ViewPager with a page indicator, and handles binding and
 * unbinding them. loadCards posts a card-list request, and updateCardList turns the reply into
 * card IDs. It then adds or removes a list page in front of the default page that is always
 * present. Unbinding starts from the adapter's callback, showUnbindDialog, which saves the chosen
 * card number. TabEvent messages then drive the work: type 2 reloads the list, and type 3 sends
 * the detail request for the saved card, reloading the list when it succeeds. Both requests share
 * one loading dialog, and the EventBus registration made in onCreate is released in onDestroy.
 */
package com.lansavex.phone.card

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.Logger
import com.lansavex.phone.R
import com.lansavex.phone.SharedPreferencesUtils
import com.lansavex.phone.ViewIds
import com.lansavex.phone.dialog.ConfirmDialog
import com.lansavex.phone.event.TabEvent
import com.lansavex.phone.net.ApiUrls
import com.lansavex.phone.net.HttpManager
import com.lansavex.phone.net.ResponseCallback
import com.lansavex.phone.sweetalert.SweetAlertDialog
import com.lansavex.phone.widget.viewpagerindicator.XCircleIndicator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

/**
 * Implements CardUnbindListener so the card adapter can call back into showUnbindDialog.
 */
class CardMainActivity : FragmentActivity(), CardAdapter.CardUnbindListener {

    /**
     * Written only by showUnbindDialog and read by loadCardDetail; stays empty until a card has
     * been picked for unbinding.
     */
    private var cardNo: String = ""
    /**
     * Created in onCreate before the first loadCards call; updateCardList relies on it being
     * initialized.
     */
    private lateinit var pagerAdapter: CardPagerAdapter

    /**
     * A null array counts as empty. The reply [{"cardid":12},{"cardid":34}] becomes the list
     * ["12","34"]. A card without "cardid" becomes the string "null" through the template.
     */
    private fun updateCardList(cardList: JSONArray?){
        val cardNoList = ArrayList<String>()
        cardList?.let {
            for (card in it){
                val cardId = (card as JSONObject).get("cardid")
                cardNoList.add("$cardId")
            }
        }

        //更新卡列表
        if(cardNoList.size==0){
            // A count above 1 means the list page added earlier is still at index 0, so removing
            // it leaves only the default page.
            if (pagerAdapter.count > 1) {
                pagerAdapter.removeItem(0)
            }
        }else{
            // A count of exactly 1 means only the default page exists, so the list page goes in
            // front of it. A second reply with cards therefore does not insert a duplicate.
            if(pagerAdapter.count == 1){
                pagerAdapter.addItem(0, CardListFragment.newInstance())
            }
            pagerAdapter.setCards(cardNoList)
        }

        // Must follow the add or remove so the pager picks up the changed page count.
        pagerAdapter.notifyDataSetChanged()

        //下标
        findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(0, true)
        val indicator = findViewById<XCircleIndicator>(ViewIds.indicator)
        indicator.setPageTotalCount(pagerAdapter.count)

    }

    /**
     * Asks for at most three cards (start 0, limit 3). Both callbacks close the loading dialog. A
     * code of 0 passes data.card_list on, another code shows the server's msg, and a parse
     * exception is shown only if it has a message.
     */
    private fun loadCards() {
        showLoading()

        val params = mapOf("start" to "0", "limit" to "3")
        HttpManager.getInstance()
                .post(this, ApiUrls.getCardList(), params, object : ResponseCallback<String>(){
                    override fun onError(code: Int, cause: Exception?) {
                        Logger.log(cause.toString())
                        dismissLoading()
                        toast("请求超时")
                    }

                    override fun onSuccess(responseString: String) {
                       Logger.log(responseString.toString())

                        dismissLoading()

                        try {
                            val jsonObject = JSON.parseObject(responseString)
                            val errcode = jsonObject.getIntValue("code")
                            val msg = jsonObject.getString("msg")

                            if (errcode == 0) {//0 成功
                                // If "data" is absent, the call on null throws and ends in the
                                // catch below instead of updating the list.
                                val cardList = jsonObject.getJSONObject("data").getJSONArray("card_list")
                                updateCardList(cardList)
                            } else {
                                toast(msg)
                            }
                        } catch (e: Exception) {
                            Logger.log(e.toString())
                            if(e.message != null){
                                toast(e.message!!)
                            }
                        }
                    }

                })
    }

    /**
     * Sends the saved cardNo. On code 0 it starts loadCards, which shows the loading dialog again
     * after this callback has closed it.
     */
    private fun loadCardDetail(){
        showLoading()

        val params = mapOf("cardid" to cardNo)
        HttpManager.getInstance()
                .post(this, ApiUrls.getCardDetail(), params, object : ResponseCallback<String>(){
                    override fun onError(code: Int, cause: Exception?) {
                         dismissLoading()
                         toast("请求超时")
                    }

                    override fun onSuccess(responseString: String) {
                        Logger.log(responseString.toString())

                        dismissLoading()

                        try {
                            val jsonObject = JSON.parseObject(responseString)
                            val errcode = jsonObject.getIntValue("code")
                            val msg = jsonObject.getString("msg")

                            if (errcode == 0) {//0 成功
                                 loadCards()

                            } else {
                                toast(msg)
                            }
                        } catch (e: Exception) {
                            if(e.message != null){
                                toast(e.message!!)
                            }
                        }
                    }

                })
    }

    /**
     * Saves the card number first, so a later type-3 event acts on this card. Confirming closes
     * this dialog and opens a ConfirmDialog with the stored phone, 0 and 3; 3 is the same value
     * tabEventBus routes to loadCardDetail.
     */
    override fun showUnbindDialog(cardNo: String) {
        this.cardNo = cardNo
        val dialog = SweetAlertDialog(this)
        dialog.titleText  = "解绑确认"
        dialog.setContentText("解绑后该卡无法开门使用，确认解绑？")
        dialog.setCancelText("取消")
        dialog.setConfirmText("继续解绑")
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setConfirmClickListener {
            dialog.dismiss()
            val phone = SharedPreferencesUtils.getInstance().phone
            //确认解绑
            val confirmDialog = ConfirmDialog(this, phone, 0, 3)
            confirmDialog.show()
        }
        dialog.show()
    }

    /**
     * Disabled means half opacity and not clickable; enabled restores full opacity and
     * clickability.
     */
    fun setBottomLayoutEnabled(enable:Boolean){
        if(enable){
            findViewById<LinearLayout>(ViewIds.bottom_layout).alpha = 1f
            findViewById<LinearLayout>(ViewIds.bottom_layout).isClickable = true
        }else{
            findViewById<LinearLayout>(ViewIds.bottom_layout).alpha = 0.5f
            findViewById<LinearLayout>(ViewIds.bottom_layout).isClickable = false
        }
    }

    /**
     * The dialog is built on demand and set to null when closed, so the next showLoading builds a
     * new one. The animation is handled the same way.
     */
    private var loadingDialog: Dialog?=null
    private var loadingAnimation: Animation? = null
    private var loadingImage: ImageView? = null
    fun dismissLoading() {
        loadingDialog?.let {
            // The dialog is only closed and cleared while it is showing and the activity is alive;
            // otherwise the same instance stays for reuse.
            if(it.isShowing && !isDestroyed){
               it.dismiss()
               loadingDialog = null
            }
        }
        loadingAnimation?.let {
            it.cancel()
            loadingAnimation = null
        }
    }
    fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = Dialog(this, R.style.loading_dialog)
            val layoutInflater = LayoutInflater.from(this)
            val contentView = layoutInflater.inflate(R.layout.pdialog_loading_layout, null)
            loadingImage = contentView.findViewById(R.id.imageViewLoading)
            loadingDialog!!.setContentView(contentView)
            val window = loadingDialog!!.window
            val wl = window!!.attributes
            wl.gravity = Gravity.CENTER
        }
        // Skipping an already visible dialog stops the animation from restarting when requests
        // overlap.
        if (!loadingDialog!!.isShowing) {
            if (loadingAnimation == null) {
                loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loading)
            }
            loadingDialog!!.show()
            loadingImage?.startAnimation(loadingAnimation)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before loadCards runs, and unregistered in onDestroy so the bus holds no
        // reference to a destroyed activity.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_card_main)
        Logger.debug("CardMainActivity 运行")

        findViewById<TextView>(ViewIds.tv_title).text = "卡管理"


        pagerAdapter = CardPagerAdapter(this@CardMainActivity.supportFragmentManager)
        // This default page stays at the end of the pager. updateCardList reads a count of 1 as
        // "no list page yet" on this basis.
        pagerAdapter.addItem(0, CardDefaultFragment.newInstance())

        //viewpager
        val viewPager = findViewById<ViewPager>(ViewIds.viewPager)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the indicator dot in step with the page the user swipes to.
            override fun onPageSelected(position: Int) {
                val indicator = findViewById<XCircleIndicator>(ViewIds.indicator)
                indicator.setCurrentPage(position)
            }

        })

        //下标
        val indicator = findViewById<XCircleIndicator>(ViewIds.indicator)
        // Starts at 1, since only the default page exists until the first card list arrives.
        indicator.setPageTotalCount(pagerAdapter.count)




        //卡信息
        findViewById<TextView>(ViewIds.right_layout).onClick {
            val sweetDialog = SweetAlertDialog(this)
            sweetDialog.setConfirmText("我知道了")
            sweetDialog.setCancelable(false)
            sweetDialog.setCanceledOnTouchOutside(false)
            sweetDialog.setConfirmClickListener {
                sweetDialog.dismiss()
            }
            sweetDialog.show()
            sweetDialog.setConfirmButtonStyle()

            val contentView = LayoutInflater.from(this).inflate(R.layout.dialog_card_get, null)
            sweetDialog.setCustomView(contentView)

        }



        // Opens the ConfirmDialog with 0 and 2; 2 is the same value tabEventBus routes to a list
        // reload.
        findViewById<LinearLayout>(ViewIds.bottom_layout).onClick {
            val phone = SharedPreferencesUtils.getInstance().phone
            val confirmDialog = ConfirmDialog(this, phone, 0, 2)
            confirmDialog.show()
        }

        //返回
        findViewById<LinearLayout>(ViewIds.navigation_back).onClick {
            finish()
        }


        loadCards()
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the loading dialog and toasts can be shown directly. Event
     * types other than 2 and 3 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun tabEventBus(event:TabEvent)
    {
        if(event.type==2){
            loadCards()
        }else if(event.type==3){
            loadCardDetail()
        }
    }

}
