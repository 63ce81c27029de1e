/*
 * Shows the red packets of one campaign, whose id arrives in the intent as "id", by posting that
 * id to a detail endpoint and listing the result. onCreate wires pull-to-refresh and the involve
 * button, shows a loading state and calls loadData. loadData's callback refills the shared adapter
 * and sets the button from the returned uflag. oneKeyGetActivity posts the same id to a second
 * endpoint and, on success, resets the adapter flag. empty_layout switches between loading, empty,
 * error and content, and endRequest stops the refresh indicators once a response or error is
 * handled.
 */
package com.lansavex.phone.activity

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.adapter.RedPacketsDtlAdapter
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.Utils
import kotlinx.android.synthetic.main.activity_redpacket_act_dtl.*
import org.jetbrains.anko.enabled
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

class RedPacketDtlActivity : BaseActivity() {

    /**
     * Sent as the "rid" parameter by both requests; stays null when the intent has no "id" extra,
     * and the map then carries a null value.
     */
    private var rid: String? = null
    private var title: String? = null
    private lateinit var adapter: RedPacketsDtlAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redpacket_act_dtl)
        // A missing key makes get return null, so toString is skipped and rid stays null.
        rid = intent.extras.get("id")?.toString()
        title = intent.extras.get("title")?.toString()
        initNavigatorBar(if (TextUtils.isEmpty(title)) "活动名称" else title)

        refresh_layout.setOnRefreshListener {
            loadData()
        }

        adapter = RedPacketsDtlAdapter(this@RedPacketDtlActivity,
                mutableListOf(), 0)

        redpackets_listview.adapter = adapter

        involve_btn.onCheckedChange{ _, isChecked ->
            if (isChecked) {
                involve_btn.isClickable = true
                involve_btn.enabled = true
            } else {
                involve_btn.isClickable = false
                involve_btn.enabled = false
            }
        }

        involve_btn.onClick {
            oneKeyGetActivity()
        }

        empty_layout.showLoading()
        loadData()
    }

    private fun loadData() {
        if (!Utils.isNetworkAvailable(this)) {
            empty_layout.showLoading()
            // With no network no request is made: the loading view stays for 3000 ms, then
            // showErrorView swaps in the error and also finishes any pull-to-refresh in progress.
            Handler().postDelayed({
                showErrorView("请检查您的网络是否开启")
            }, 3000L)
        } else {
            val params = mapOf("rid" to rid)
            OkHttpUtils.getInstance().post(this, UrlManager.redPacketDetail(),
                    params, object : BaseCallback<String>() {
                override fun onFailure(code: Int, e: Exception?) {
                    showErrorView("请求超时")
                }

                override fun onSuccess(responseString: String?) {
                    LogUtils.d(responseString)
                    // Called before parsing so the refresh indicators stop even when the body
                    // fails to parse.
                    endRequest()
                    try {
                        val response = JSON.parseObject(responseString)
                        val code = response.getIntValue("code")
                        val msg = response.getString("msg")
                        if (code == 0) {
                            // Cleared first so a refresh replaces the rows instead of appending to
                            // them.
                            adapter.clear()
                            val data = response.getJSONObject("data")
                            val uflag = data.getIntValue("uflag")
                            val redbag = data.getJSONArray("redbag")
                            // For example, uflag 1 checks and enables the button; 0 or a missing
                            // field (read as 0) unchecks and disables it.
                            involve_btn.isChecked = uflag == 1
                            if (redbag != null && redbag.size > 0) {
                                val datas = JSON.parseArray(redbag.toJSONString(), JSONObject::class.java)
                                // The flag reaches the adapter only when the array has entries;
                                // with an empty list the previous flag is kept.
                                adapter.setFlag(uflag)
                                adapter.add(datas)
                            }
                            // Counted after the add, so a missing or empty "redbag" array leads to
                            // the empty view.
                            if (adapter.count == 0) {
                                showEmptyView(R.drawable.icon_empty_redpackets, "暂时没有红包哦~")
                            } else {
                                empty_layout.hide()
                            }
                        } else  {
                            showErrorView(msg)
                        }
                    } catch (e: Exception) {
                        LogUtils.e(e.toString())
                        // Any exception while reading the response, such as a missing "data"
                        // object, ends in the error view with the exception message (its name when
                        // it has none).
                        showErrorView(e.message ?: e.toString())
                    }

                }
            })
        }
    }

    private fun oneKeyGetActivity() {
        showProgressDialog()
        val params = mapOf("rid" to rid)
        OkHttpUtils.getInstance().post(this, UrlManager.oneKeyGetActivity(),
                params, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                dismissProgressDialog()
                toast("请求超时")
            }

            override fun onSuccess(responseString: String) {
                dismissProgressDialog()
                LogUtils.d(responseString)
                try {
                    val response = JSON.parseObject(responseString)
                    val code = response.getIntValue("code")
                    val msg = response.getString("msg")
                    if (code == 0) {
                        toast("领取成功")
                        // On success the adapter flag drops to 0 and the rows are redrawn; the
                        // button's own state is left as it was until the next load.
                        adapter.setFlag(0)
                        adapter.notifyDataSetChanged()
                    } else  {
                        toast(msg)
                    }
                } catch (e: Exception) {
                    toast(e.toString())
                }

            }
        })
    }

    private fun showEmptyView(drawable: Int, msg: String?) {
        // A drawable of 0 or below, or a null message, keeps whatever the layout already shows.
        if (drawable > 0) empty_layout.setEmptyDrawable(drawable)
        if (msg != null) empty_layout.setEmptyMessage(msg)
        empty_layout.showEmpty()
    }

    private fun showErrorView(msg: String) {
        empty_layout.setShowErrorButton(true)
        empty_layout.errorMessage = msg
        empty_layout.showError()
        // Ending the request here means failure paths need no separate endRequest call.
        endRequest()
    }

    private fun endRequest() {
        refresh_layout.finishRefresh(true)
        refresh_layout.finishLoadMore(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the requests that were posted with this activity as their tag.
        OkHttpUtils.getInstance().cancel(this)
    }
}
