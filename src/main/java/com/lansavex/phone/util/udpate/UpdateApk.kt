/*
 * Checks a server for a newer app build and offers the update to the user. checkVersion sends a
 * signed request; a reply flagging a new version leads to updateApp, which shows the upgrade
 * dialog. Its update button calls downloadApk, which classifies the connection through
 * getNetworkClass and getMobileNetworkClass. On 2G, 3G or 4G it asks for confirmation before
 * starting UpdateService with the APK URL; otherwise it starts the service at once. With
 * showProgress false the check runs silently and only a new version produces visible UI.
 */
package com.lansavex.phone.util.udpate

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Handler
import android.telephony.TelephonyManager
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView

import com.lansavex.phone.BaseActivity
import com.lansavex.phone.R
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.SharedPreferencesUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.util.getSixRandom
import com.lansavex.phone.widget.sweetalert.SweetAlertDialog

import java.util.TreeMap

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startService
import org.json.JSONObject

/**
 * Holds only the activity and its inflater, so an instance is tied to that activity's lifetime and
 * must be used from its UI thread.
 */
class UpdateApk(private val activity: BaseActivity) {

    private val inflater: LayoutInflater

    init {
        inflater = activity.layoutInflater
    }

    fun checkVersion(showProgress: Boolean = false) {
        val isNetworkAvailable = Utils.isNetworkAvailable(activity)
        // The offline shortcut applies only to interactive checks; a silent check with no network
        // still sends the request and just fails inside onFailure.
        if (showProgress && !isNetworkAvailable) {
            activity.showProgressDialog()
            // Keeps the spinner up for 2000 ms before the toast, so the user sees that a check was
            // attempted.
            Handler().postDelayed({
                activity.dismissProgressDialog()
                activity.toast("请检查您的网络是否开启")
            }, 2000)
            return
        }
        if (showProgress) {
            activity.showProgressDialog()
        }
        val sp = SharedPreferencesUtils.getInstance()
        val location = sp.dbLocation
        // TreeMap keeps the parameters sorted by key, so the map passed to Utils.getSign has a
        // stable order.
        val map = TreeMap<String, String>()
        map.put("time_stamp", System.currentTimeMillis().toString())
        map.put("nonce", getSixRandom())
        map.put("productModel", "all")
        map.put("supplier", "cabinetApp")
        map.put("screenSize", "all")
        // Sent as "latitude,longitude" from the stored location.
        map.put("location", "${location.mLatitude},${location.mLongitude}")
        // The installed versionCode lets the server decide whether hasNewVersion should be 1.
        map.put("curruntVersion", activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode.toString())
        val token = Utils.getSign(map)
        // The token is added only after signing, so it is not part of its own signed input.
        map.put("token", token)
        // TAG is the request tag given to OkHttpUtils.
        OkHttpUtils.getInstance().post(TAG, UrlManager.latestVersion(), map, object : BaseCallback<String>() {
            // Network failures are always logged but shown to the user only for interactive
            // checks.
            override fun onFailure(code: Int, e: Exception?) {
                LogUtils.d("checkVersion Error:" + e)
                if (showProgress) {
                    activity.dismissProgressDialog()
                    activity.toast("请求超时")
                }
            }

            override fun onSuccess(resultJson: String?) {
                if (showProgress) {
                    activity.dismissProgressDialog()
                }
                // A null body, or a missing "data" or "downloadInfo" object, throws inside this
                // block (optJSONObject returns null), and the catch only logs it, so malformed
                // replies never reach the user.
                try {
                    val object_result = JSONObject(resultJson)
                    val code = object_result.optInt("code")
                    val msg = object_result.optString("msg")
                    if (code == 0) {
                        val data = object_result.optJSONObject("data")
                        val hasNewVersion = data.optInt("hasNewVersion")
                        if (hasNewVersion == 1) { // 有新版本
                            val versionInfo = data.optJSONObject("downloadInfo")
                            val describe = versionInfo.optString("describe")
                            val apkUrl = versionInfo.optString("apkUrl")
                            val isForce = versionInfo.optInt("isForce")
                            val versionName = versionInfo.optString("versionName")
                            // An absent isForce reads as 0 through optInt, which the dialog treats
                            // as an optional update.
                            updateApp(describe, apkUrl, versionName, isForce)
                        } else { // 已是最新版本
                            LogUtils.d("checkVersion:当前已是最新版本")
                            if (showProgress) {
                                activity.toast("当前已是最新版本")
                            }
                        }
                    } else {
                        LogUtils.d("checkVersion Error:" + msg)
                        if (showProgress) {
                            activity.toast(msg)
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(e.toString())
                }
            }
        })
    }

    /**
     * 升级提示框
     *
     *
     * isForce
     * 1 强制升级
     * 0 非强制升级
     */
    private fun updateApp(describe: String, apkUrl: String, versionName: String, isForce: Int = -1) {
        val dialogView = inflater.inflate(R.layout.dialog_update, null)
        val dialog = Dialog(activity, R.style.apkVersionDialog)
        val window = dialog.window
        window!!.setWindowAnimations(R.style.DialogConfirmAnimation)
        val layoutParams = window.attributes
        // The dialog covers 80% of the screen width and 78% of its height; for example, a
        // 1080-pixel-wide screen gives 864.
        layoutParams.width = (activity.resources.displayMetrics.widthPixels * 0.8).toInt()
        layoutParams.height = (activity.resources.displayMetrics.heightPixels * 0.78).toInt()
        layoutParams.gravity = Gravity.CENTER
        dialog.setContentView(dialogView)

        val updateBg = BitmapFactory.decodeResource(activity.resources, R.drawable.bg_update)
        // Sizes the header to the drawable's aspect ratio at the dialog width: an 864-pixel dialog
        // and a 600x300 bitmap give 864 * 300 / 600 = 432. The multiplication comes first, so
        // integer division does not truncate the ratio to 0.
        dialogView.findViewById<View>(R.id.bg_update).layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            layoutParams.width * updateBg.height / updateBg.width)

        val title = dialogView.findViewById<TextView>(R.id.title_label)
        title.text = "升级到新版本V" + versionName
        val updateBtn = dialogView.findViewById<Button>(R.id.updateBtn)
        // Dismisses before downloading, so the dialog never stays open over the network prompt.
        updateBtn.onClick {
            dialog.dismiss()
            downloadApk(apkUrl)
        }

        val close = dialogView.findViewById<ImageView>(R.id.close_btn)
        // INVISIBLE rather than GONE hides the close button on forced updates but keeps its space
        // in the layout.
        close.visibility = if (isForce == 1) View.INVISIBLE else View.VISIBLE
        close.onClick { dialog.dismiss() }

        var content = dialogView.findViewById<TextView>(R.id.describe_label)
        content.text = describe
        content.isSelected = true
        content.movementMethod = ScrollingMovementMethod()

        // The width, height and gravity edits take effect only when written back to the window
        // here, before show.
        window.attributes = layoutParams
        dialog.show()
        // A forced update cannot be dismissed with back, so the update button is the only way out.
        dialog.setCancelable(if (isForce == 1) false else true)
    }

    /**
     * 下载app
     */
    private fun downloadApk(apkUrl: String) {
        val netWorkClass = getNetworkClass()
        // Only mobile classes trigger the data-usage prompt; WiFi and NETWORK_CLASS_UNKNOWN both
        // start the download directly.
        if (netWorkClass == NETWORK_CLASS_2_G ||
            netWorkClass == NETWORK_CLASS_3_G ||
            netWorkClass == NETWORK_CLASS_4_G) {
            val sweetAlertDialog = SweetAlertDialog(activity)
                .setContentText("当前网络使用3G/4G，会消耗您的流量，是否继续下载？")
                .setCancelText("下次吧")
                .setConfirmText("土豪无视")
                .setConfirmClickListener {
                    it.dismissWithAnimation()
                    // The URL reaches UpdateService as the "apkUrl" intent extra. The cancel
                    // button has no listener, so declining just closes the dialog without
                    // downloading.
                    activity.startService<UpdateService>("apkUrl" to apkUrl)
                }
            sweetAlertDialog.setCancelable(true)
            sweetAlertDialog.setCanceledOnTouchOutside(true)
            sweetAlertDialog.show()
        } else {
            activity.startService<UpdateService>("apkUrl" to apkUrl)
        }
    }

    /**
     * 获取网络类型
     */
    private fun getNetworkClass(): Int {
        // Stays UNKNOWN when there is no active network, when it is unavailable or disconnected,
        // or when its type is neither WiFi nor mobile.
        var networkClass = NETWORK_CLASS_UNKNOWN
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = manager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected) {
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                //WIFI
                networkClass = NETWORK_WIFI
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                //MOBILE
                networkClass = getMobileNetworkClass()
            }
        }
        return networkClass
    }

    /**
     * 获取网络模式
     */
    private fun getMobileNetworkClass(): Int {
        // Radio types not listed below, such as newer generations or NETWORK_TYPE_UNKNOWN, stay
        // UNKNOWN, so on those connections the download starts without the data-usage prompt.
        var networkClass = NETWORK_CLASS_UNKNOWN
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkType = telephonyManager.networkType
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> networkClass = NETWORK_CLASS_2_G
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> networkClass = NETWORK_CLASS_3_G
            TelephonyManager.NETWORK_TYPE_LTE -> networkClass = NETWORK_CLASS_4_G
        }
        return networkClass
    }

    companion object {
        private val TAG = UpdateApk::class.java.name

        /**
         * Only the comparisons in downloadApk use these codes; their values matter only as
         * distinct constants.
         */
        private const val NETWORK_CLASS_UNKNOWN = 0
        private const val NETWORK_WIFI = 1
        private const val NETWORK_CLASS_2_G = 2
        private const val NETWORK_CLASS_3_G = 3
        private const val NETWORK_CLASS_4_G = 4
    }
}
