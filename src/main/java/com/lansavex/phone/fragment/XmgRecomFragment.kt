/*
 * Shows two horizontal product rows, a recommended row tied to a sim value and a previously bought
 * row tied to a device id, both filled from lists passed in the fragment arguments. onCreate takes
 * sim from the arguments, onCreateView lets saved state replace it, and onViewCreated reads the
 * lists and device fields before building each row. Tapping any product opens a dialog whose
 * confirm button asks the hosting MainActivity to start QR scanning. Tapping the empty
 * recommendation area sends a stock-out report. sim is saved across recreation, and onDetach
 * cancels requests tagged with this fragment.
 */
package com.lansavex.phone.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSON
import com.lansavex.phone.R
import com.lansavex.phone.activity.CabinetGoodsActivity
import com.lansavex.phone.activity.MainActivity
import com.lansavex.phone.adapter.GoodsRecyclerAdapter
import com.lansavex.phone.dialog.InputPhoneNumDialog
import com.lansavex.phone.dialog.InputPwdDialog
import com.lansavex.phone.entity.GoodsEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.PayNoPassUtils
import com.lansavex.phone.util.SharedPreferencesUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog

import kotlinx.android.synthetic.main.fragment_xmg_recommend.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.support.v4.startActivity

class XmgRecomFragment : Fragment() {

    companion object {
        val TAG = XmgRecomFragment::class.java.name!!

        /**
         * Keys read later are "sim", "dataRcom", "dataBought", "device_id" and "device_name". A
         * missing key leaves an empty string or a null list, which hides the matching row.
         */
        fun newInstance(args: Bundle): XmgRecomFragment {
            val fragment = XmgRecomFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * When this is empty the recommendation section is hidden. Otherwise it is the value sent with
     * the stock-out report and passed to CabinetGoodsActivity.
     */
    private var sim = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("sim")) {
                // get returns Any?, and calling toString on a stored null yields the text "null",
                // which is not empty, so the section would still show.
                sim = it.get("sim").toString()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        savedInstanceState?.let {
            // On recreation the saved value replaces the one taken from the arguments in onCreate.
            sim = it.getString("sim")
        }

        // The !! throws if the framework passes a null inflater.
        return inflater!!.inflate(R.layout.fragment_xmg_recommend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The rows are built here, not in onCreate, because the synthetic view references need the
        // inflated layout.
        var dataRcom: List<GoodsEntity>? = null
        arguments?.let {
            if (it.containsKey("dataRcom")) {
                dataRcom = it.getParcelableArrayList("dataRcom")
            }
        }
        // This passes the field, so it uses a sim restored in onCreateView if there is one.
        initRcomData(sim, dataRcom)

        var dataBought: List<GoodsEntity>? = null
        arguments?.let {
            if (it.containsKey("dataBought")) {
                dataBought = it.getParcelableArrayList("dataBought")
            }
        }

        var deviceId = ""
        arguments?.let {
            if (it.containsKey("device_id")) {
                deviceId = it.get("device_id").toString()
            }
        }

        var deviceName = ""
        arguments?.let {
            if (it.containsKey("device_name")) {
                deviceName = it.get("device_name").toString()
            }
        }

        initBoughtData(deviceId, deviceName, dataBought)

    }

    private fun initRcomData(sim: String, data: List<GoodsEntity>?) {

        if (!TextUtils.isEmpty(sim)) {

            recom_layout.visibility = View.VISIBLE

            more_layout.onClick {
                startActivity<CabinetGoodsActivity>("sim" to sim)
            }
            recom_empty.onClick {
                remindReplenish()
            }
            if (data != null) {

                // A list needs at least four items to be shown. For example, three items fall
                // through to the empty placeholder, and four or more fill the recycler.
                if (data.size >= 4) {

                    recom_empty.visibility = View.GONE
                    recom_recycler.visibility = View.VISIBLE

                    val adapter = GoodsRecyclerAdapter(data)

                    adapter.setOnItemClickListener(object : GoodsRecyclerAdapter.OnItemClickListener {
                        // Every item opens the same dialog; view and position are not used.
                        override fun onItemLick(view: View?, position: Int) {
                            val dialog = SweetAlertDialog(activity)
                            dialog.setContentText("亲，扫码开门把我拿出来吧")
                            dialog.setCancelText("取消")
                            dialog.setConfirmText("立即扫码")
                            // The dialog cannot be dismissed by back or an outside tap, so the
                            // user has to choose one of its two buttons.
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            // The cast assumes the host activity is MainActivity, and it throws
                            // ClassCastException for any other host.
                            dialog.setConfirmClickListener {
                                dialog.dismiss()
                                (activity as MainActivity).startQRCodeWithCheck()
                            }
                            dialog.show()
                        }
                    })

                    val layoutManager = object : LinearLayoutManager(activity) {
                        // Turning off horizontal scrolling keeps the row fixed, so only the items
                        // that fit in its width are visible.
                        override fun canScrollHorizontally(): Boolean {
                            return false
                        }
                    }
                    layoutManager.orientation = LinearLayoutManager.HORIZONTAL

                    recom_recycler.layoutManager = layoutManager
                    recom_recycler.adapter = adapter

                } else {
                    recom_empty.visibility = View.VISIBLE
                    recom_recycler.visibility = View.GONE
                }
            } else {
                recom_empty.visibility = View.VISIBLE
                recom_recycler.visibility = View.GONE
            }
        } else {
            recom_layout.visibility = View.GONE
        }

    }

    private fun initBoughtData(deviceId: String, deviceName: String, data: List<GoodsEntity>?) {
        // The row appears only when deviceId is non-empty and the list has four or more items.
        // Otherwise the whole section is hidden and no adapter is set.
        if (!TextUtils.isEmpty(deviceId) && data != null && data.size >= 4) {
            bought_layout.visibility = View.VISIBLE
            cabinet_label.text = deviceName
            cabinet_layout.onClick {
                // The device id is passed under the key "sim", which is the same key initRcomData
                // uses for its sim value.
                startActivity<CabinetGoodsActivity>("sim" to deviceId)
            }

            val adapter = GoodsRecyclerAdapter(data)
            adapter.setOnItemClickListener(object : GoodsRecyclerAdapter.OnItemClickListener {
                override fun onItemLick(view: View?, position: Int) {
                    val dialog = SweetAlertDialog(activity)
                    dialog.setContentText("亲，扫码开门把我拿出来吧")
                    dialog.setCancelText("取消")
                    dialog.setConfirmText("立即扫码")
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setConfirmClickListener {
                        dialog.dismiss()
                        (activity as MainActivity).startQRCodeWithCheck()
                    }
                    dialog.show()
                }
            })

            val layoutManager = object : LinearLayoutManager(activity) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL

            bought_recycler.layoutManager = layoutManager
            bought_recycler.adapter = adapter

        } else {
            bought_layout.visibility = View.GONE
        }
    }

    /**
     * This first checks the network, then the login state. Only a logged-in user reaches the
     * request, so a first tap may open a login dialog and send nothing.
     */
    private fun remindReplenish() {
        if (!Utils.isNetworkAvailable(activity)) {
            (activity as MainActivity).toast("请检查您的网络是否开启")
        } else {
            if (!Utils.isLogin()) {
                val sp = SharedPreferencesUtils.getInstance()
                // With no stored phone number the user is asked for one. Otherwise the stored
                // number goes straight to the password dialog.
                if (TextUtils.isEmpty(sp.phone)) {
                    InputPhoneNumDialog(activity, InputPwdDialog.FROM_HOME).show()
                } else {
                    InputPwdDialog(activity, sp.phone, InputPwdDialog.FROM_HOME).show()
                }
            } else {
                val params = mapOf("sim" to sim)
                // The request is tagged with this fragment so that cancel(this) in onDetach can
                // drop it before the callbacks touch a detached activity.
                OkHttpUtils.getInstance().post(this, UrlManager.stockOutReport(), params, object : BaseCallback<String>() {
                    override fun onSuccess(responseString: String?) {
                        LogUtils.d(responseString)
                        val json = JSON.parseObject(responseString)
                        // getIntValue returns 0 when "code" is missing, so a response without that
                        // field is treated as success.
                        val code = json.getIntValue("code")
                        val msg = json.getString("msg")
                        if (code == 0) {
                            (activity as MainActivity).toast("感谢提醒,我们会尽快补货")
                        } else {
                            (activity as MainActivity).toast(msg)
                        }
                    }

                    // Every failure, whatever its code or exception, shows the same timeout
                    // message.
                    override fun onFailure(code: Int, e: Exception?) {
                        (activity as MainActivity).toast("请求超时")
                    }
                })
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // This saves only sim. The lists and device fields are read from the arguments again after
        // recreation.
        outState?.let {
            it.putString("sim", sim)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // This cancels the HTTP calls tagged with this fragment and any pending work in
        // PayNoPassUtils.
        OkHttpUtils.getInstance().cancel(this)
        PayNoPassUtils.getInstance().cancel()
    }

}
