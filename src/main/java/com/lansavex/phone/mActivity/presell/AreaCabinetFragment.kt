/*
 * Shows the cabinets for a located or chosen area and returns the one the user taps to the hosting
 * ReserveCabinetActivity as its result. A load binds AddressService once and asks it for a
 * location, then posts the coordinates, plus any selected area id, to the presell devices URL. The
 * JSON reply fills the province, city and area labels and the list adapter. A popup address picker
 * lets the user choose another area; it is fed a city list that is fetched once and cached in a
 * file under filesDir. The chosen area is kept as a tag on the province label and sent with the
 * next load, while errors and empty results go to the EmptyLayout, whose error button retries or
 * opens the app settings page.
 */
package com.lansavex.phone.mActivity.presell

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lansavex.phone.R
import com.lansavex.phone.activity.AddressService
import com.lansavex.phone.activity.presell.ReserveCabinetActivity
import com.lansavex.phone.entity.ReserveCabinetEntity
import com.lansavex.phone.http.BaseCallback
import com.lansavex.phone.http.OkHttpUtils
import com.lansavex.phone.http.UrlManager
import com.lansavex.phone.util.DataCleanManager
import com.lansavex.phone.util.LogUtils
import com.lansavex.phone.util.Utils
import com.lansavex.phone.widget.EmptyLayout
import com.lansavex.phone.widget.addresspick.AddressPickerView
import com.lansavex.phone.widget.refreshlayout.SmartRefreshLayout

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

import kotlin.text.Charsets

import org.jetbrains.anko.onClick
import org.jetbrains.anko.onItemClick

class AreaCabinetFragment : Fragment() {

    private lateinit var mRefreshLayout: SmartRefreshLayout
    private lateinit var mEmptyLayout: EmptyLayout
    private lateinit var mProvinceLabel: TextView
    private lateinit var mCityLabel: TextView
    private lateinit var mAreaLabel: TextView
    private lateinit var mSwitchLabel: TextView
    private lateinit var mListView: ListView
    /**
     * The adapter class is nested in the host activity. It is created in onViewCreated, so
     * callbacks that use it with !! assume the view already exists.
     */
    private var mAdapter: ReserveCabinetActivity.CabinetListAdapter? = null
    /**
     * Set only in onAttach and never cleared, so onDestroy can still build the cache path from it.
     */
    private var mActivity: ReserveCabinetActivity? = null
    /**
     * Overwritten by every location callback. The error button uses it to choose between reloading
     * and sending the user to the settings page.
     */
    private var hasLocation: Boolean = false
    /**
     * Device id from the arguments, compared with each entity's deviceid to pre-check the matching
     * row. It stays empty when the argument is missing.
     */
    private var sim: String = ""
    /**
     * Built on the first show and then reused until onDestroy drops it.
     */
    private var popupWin: PopupWindow? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that is not ReserveCabinetActivity makes this cast throw ClassCastException.
        mActivity = context as ReserveCabinetActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("device_id")) {
                // Kotlin's toString on a nullable value turns a stored null into the text "null".
                sim = bundle.get("device_id").toString()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reserve_cabinet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRefreshLayout = view.findViewById(R.id.refreshLayout) as SmartRefreshLayout
        mEmptyLayout = view.findViewById(R.id.empty_layout) as EmptyLayout
        mProvinceLabel = view.findViewById(R.id.province_label) as TextView
        mCityLabel = view.findViewById(R.id.city_label) as TextView
        mAreaLabel = view.findViewById(R.id.area_label) as TextView
        mSwitchLabel = view.findViewById(R.id.switch_btn) as TextView
        mListView = view.findViewById(R.id.list_view) as ListView
        // Pull-to-refresh reruns the whole locate-then-request chain, not just the HTTP call.
        mRefreshLayout.setOnRefreshListener { loadData() }
        mAdapter = ReserveCabinetActivity.CabinetListAdapter(mActivity!!)
        mListView.adapter = mAdapter
        // Tapping a row puts that entity as the "device" extra of an OK result and then calls
        // back() on the activity, so a pick ends this screen.
        mListView.onItemClick { _, _, i, _ ->
            val entity = mAdapter!!.getItem(i)
            val data = Intent()
            data.putExtra("device", entity)
            mActivity!!.setResult(Activity.RESULT_OK, data)
            mActivity!!.back()
        }
        mEmptyLayout.setShowErrorButton(true)
        // With network, it reloads only if the last location attempt succeeded; otherwise it shows
        // a toast and opens settings so permission can be granted. Without network it still calls
        // loadData, which shows the network error after its delay.
        mEmptyLayout.setErrorButtonClickListener(View.OnClickListener {
            if (Utils.isNetworkAvailable(mActivity)) {
                if (hasLocation) {
                    mEmptyLayout.showLoading()
                    loadData()
                } else {
                    mActivity!!.toast("请打开定位权限")
                    requestLocationPermission()
                }
            } else {
                mEmptyLayout.showLoading()
                loadData()
            }
        })
        mSwitchLabel.onClick {
            // An empty argument makes cacheAddressData read the file. The network fetch runs only
            // when the cache is empty, and that fetch writes the cache.
            val dataStr = cacheAddressData("")
            if (!TextUtils.isEmpty(dataStr)) {
                showAddressPopWin(dataStr)
            } else {
                loadAddressData()
            }
        }
        mEmptyLayout.showLoading()
        loadData()
    }

    private var service: AddressService? = null
    /**
     * Set as soon as bindService is called, before onServiceConnected runs. onDetach checks it to
     * decide whether to unbind.
     */
    private var bound = false

    private val conn = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            LogUtils.d("onServiceDisconnected -->")
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            LogUtils.d("onServiceConnected -->")
            // The cast assumes the service returns its AddressBinder from the same process.
            val myBinder = binder as AddressService.AddressBinder
            service = myBinder.getService()
            // Any running location request is ended first, so the service starts a fresh one with
            // this fragment's callback.
            service!!.endLocation()
            retryLocation()
        }
    }

    /**
     * Does nothing while service is null, which is before the first connection; loadData covers
     * that case by binding instead.
     */
    private fun retryLocation() {
        if (service != null) {
            service!!.startLocation(object : AddressService.IRequestCallback {
                override fun callback(locationFound: Boolean, longitude: Double, latitude: Double) {
                    hasLocation = locationFound
                    if (hasLocation) {
                        // The coordinates are turned into strings here and become the lnt and lat
                        // values in requestPageData.
                        requestPageData(longitude.toString(), latitude.toString())
                    } else {
                        showErrorView(R.drawable.icon_empty_cabinet3, "定位失败，请确认是否打开定位权限")
                    }
                }
            })
        }
    }

    /**
     * There are three paths. With network and a connected service, it locates again. With network
     * and no service, it binds, and onServiceConnected starts the location. With no network, it
     * shows loading for 3000 ms and then the network error.
     */
    private fun loadData() {
        if (Utils.isNetworkAvailable(mActivity)) {
            if (service != null) {
                retryLocation()
            } else {
                val addressService = Intent(mActivity, AddressService::class.java)
                mActivity!!.bindService(addressService, conn, Context.BIND_AUTO_CREATE)
                bound = true
            }
        } else {
            mEmptyLayout.showLoading()
            // Handler() with no looper uses the calling thread's looper, here the main thread, so
            // showErrorView runs on the UI thread.
            Handler().postDelayed({
                showErrorView(R.drawable.icon_empty_cabinet3, "请检查您的网络是否开启")
            }, 3000)
        }
    }

    private fun requestPageData(longitude: String?, latitude: String?) {
        // The placeholder appears only while the label is empty. After showErrorView the label
        // holds its no-area text, so the placeholder is skipped.
        if (TextUtils.isEmpty(mProvinceLabel.text)) {
            mProvinceLabel.text = "正在定位..."
        }
        val type = 1
        // The tag has the form provid-cityid-areaid-0 and is set by initView or the picker. For
        // example, codes 11, 1101 and 110101 send areaid "11-1101-110101-0". Without a tag, only
        // type, lnt and lat are sent.
        val areaId = if (mProvinceLabel?.tag != null) mProvinceLabel?.tag?.toString() else null
        // String templates turn a null coordinate into the text "null".
        val map = mutableMapOf("type" to "$type", "lnt" to "$longitude", "lat" to "$latitude")
        areaId?.apply { map.put("areaid", "$this") }
        // Passing this as the request tag lets onDetach cancel the call.
        OkHttpUtils.getInstance().post(this, UrlManager.getPreSellDevices(), map, object : BaseCallback<String>() {
            override fun onFailure(code: Int, e: Exception?) {
                LogUtils.d("$e")
                showErrorView(R.drawable.icon_empty_cabinet3, "请求超时")
            }

            override fun onSuccess(responseString: String?) {
                LogUtils.d("$responseString")
                // Loading is hidden and the refresh is finished before parsing. A non-zero code or
                // a parse failure then replaces the list with the error view.
                mEmptyLayout.hide()
                endRequest()
                try {
                    val jsonObject = JSON.parseObject(responseString)
                    val code = jsonObject.getIntValue("code")
                    val msg = jsonObject.getString("msg")
                    // Code 0 passes the data object to initView; any other code shows the server's
                    // msg in the error view.
                    if (code == 0) {
                        val data = jsonObject.getJSONObject("data")
                        initView(data)
                    } else {
                        showErrorView(R.drawable.icon_empty_cabinet3, msg)
                    }
                } catch (e: Exception) {
                    // The exception's own text becomes the error message, for example when the
                    // data object is missing and initView receives null.
                    showErrorView(R.drawable.icon_empty_cabinet3, "$e")
                    LogUtils.e("$e")
                }
            }
        })
    }

    /**
     * Fetches the city list behind a progress dialog. The dialog is dismissed on both failure and
     * success before anything else is shown.
     */
    private fun loadAddressData() {
        if (Utils.isNetworkAvailable(mActivity)) {
            mActivity?.showProgressDialog()
            OkHttpUtils.getInstance().get(this, UrlManager.getPreSellCitys(), null, object : BaseCallback<String>() {
                override fun onFailure(code: Int, e: Exception?) {
                    mActivity?.dismissProgressDialog()
                    mActivity?.toast("请求超时")
                }

                override fun onSuccess(responseString: String?) {
                    try {
                        LogUtils.d("$responseString")
                        mActivity?.dismissProgressDialog()
                        val jsonObject = JSON.parseObject(responseString)
                        val code = jsonObject.getIntValue("code")
                        val msg = jsonObject.getString("msg")
                        if (code == 0) {
                            val data = jsonObject.getJSONArray("data")
                            // The same JSON text is cached and shown, so the next switch tap opens
                            // the picker from the file without network.
                            cacheAddressData(data.toJSONString())
                            showAddressPopWin(data.toJSONString())
                        } else {
                            mActivity?.toast(msg)
                        }
                    } catch (e: Exception) {
                        LogUtils.d("$e")
                        mActivity?.toast("数据解析错误")
                    }
                }
            })
        } else {
            mActivity?.toast("请检查您的网络是否可用")
        }
    }

    private fun initView(data: JSONObject) {
        // The adapter is cleared first, so stale rows disappear even when the area is missing and
        // the error view follows.
        mAdapter!!.clear()
        val area = data.getJSONObject("area")
        if (area != null && area.size > 0) {
            mProvinceLabel.text = "${area.get("prov")}"
            mCityLabel.text = "${area.get("city")}"
            mAreaLabel.text = "${area.get("area")}"
            // Rebuilds the same four-part tag the picker writes, so the next load sends the
            // server's own area ids back.
            mProvinceLabel.tag = "${area.get("provid")}-${area.get("cityid")}-${area.get("areaid")}-0"
            val devices = data.getJSONArray("devices")
            if (devices != null && devices.size > 0) {
                // Each array element is serialized through a string template and parsed again into
                // ReserveCabinetEntity.
                mAdapter!!.add(devices.map {
                    JSON.parseObject("$it", ReserveCabinetEntity::class.java)
                })
            }
            setItemChecked()
            // An area with no devices shows the empty view and keeps the labels. A missing area
            // shows the error view, which also resets the labels.
            if (mAdapter!!.count == 0) {
                showEmptyView(R.drawable.icon_empty_cabinet3, "当前地区暂不提供预订服务\n敬请期待")
            }
        } else {
            showErrorView(R.drawable.icon_empty_cabinet3, "未发现提供预订服务的小卖柜")
        }
    }

    /**
     * Clears earlier choices, then checks only the first row whose deviceid equals sim. If no row
     * matches, none stays checked.
     */
    private fun setItemChecked() {
        if (mAdapter!!.count != 0) {
            mListView.clearChoices()
            for (index in 0 until mAdapter!!.count) {
                val entity = mAdapter!!.getItem(index)
                if (entity.deviceid == sim) {
                    mListView.setItemChecked(index, true)
                    break
                }
            }
        }
    }

    companion object {
        /**
         * The file name under filesDir, shared by cacheAddressData and onDestroy.
         */
        val file_name_address = "address.json"

        /**
         * The arguments are expected to carry "device_id", which onCreate reads into sim.
         */
        fun newInstance(args: Bundle): AreaCabinetFragment {
            val fragment = AreaCabinetFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Writes non-empty data to the cache file; with empty data, reads the cached content back instead.
    private fun cacheAddressData(addressData: String? = ""): String {
        // The path comes from mActivity, so this needs an attached fragment.
        val addressFileName = "${mActivity!!.filesDir.absolutePath}/$file_name_address"
        val file = File(addressFileName)
        // A missing file is created empty. The first read then returns "", which sends the switch
        // button to the network fetch.
        if (!file.exists()) {
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            file.createNewFile()
        }
        // A null argument becomes "" and, like "", takes the read branch.
        var result = addressData ?: ""
        if (!TextUtils.isEmpty(addressData)) {
            // FileOutputStream without append replaces the previous content.
            val fos = FileOutputStream(file)
            fos.write(addressData!!.toByteArray(Charsets.UTF_8))
            fos.close()
        } else {
            val jsonSB = StringBuilder()
            // The reader uses the platform default charset, which is UTF-8 on Android and matches
            // the write. readLine drops line breaks, so lines are joined without separators.
            val fis = BufferedReader(InputStreamReader(FileInputStream(addressFileName)))
            var jsonStr: String? = fis.readLine()
            while (jsonStr != null) {
                jsonSB.append(jsonStr)
                jsonStr = fis.readLine()
            }
            fis.close()
            result = jsonSB.toString()
        }
        return result
    }

    /**
     * Stops the refresh animation. The success, empty and error paths all call it.
     */
    private fun endRequest() {
        mRefreshLayout.finishRefresh()
    }

    /**
     * Opens the system details screen for this app's package, where location permission can be
     * granted.
     */
    private fun requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= 9) {
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", mActivity!!.packageName, null)
            startActivity(intent)
        } else {
            val intent = Intent("android.intent.action.VIEW")
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails")
            intent.putExtra("com.android.settings.ApplicationPkgName", mActivity!!.packageName)
            startActivity(intent)
        }
    }

    /**
     * The picker is built and given data only on the first call. Later calls just show the
     * existing window and ignore the addressData passed in.
     */
    private fun showAddressPopWin(addressData: String) {
        if (popupWin == null) {
            val contentView = LayoutInflater.from(mActivity).inflate(R.layout.popupwin_reserve_address, null)
            val addressPickView = contentView.findViewById(R.id.address_pickerview) as AddressPickerView
            addressPickView.initData(addressData)
            addressPickView.setOnAddressPickerSure(object : AddressPickerView.OnAddressPickerSureListener {
                // Names go to the labels and codes to the tag; the reload then makes
                // requestPageData send the new areaid.
                override fun onSureClick(province: String?, city: String?, area: String?, provinceCode: String?, cityCode: String?, areaCode: String?) {
                    mProvinceLabel.text = province
                    mCityLabel.text = city
                    mAreaLabel.text = area
                    mProvinceLabel.tag = "$provinceCode-$cityCode-$areaCode-0"
                    popupWin!!.dismiss()
                    mEmptyLayout.showLoading()
                    loadData()
                }
            })
            val closeBtn = contentView.findViewById(R.id.close_btn) as LinearLayout
            closeBtn.onClick {
                popupWin!!.dismiss()
            }
            popupWin = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, 700)
            popupWin?.animationStyle = R.style.PlatformShareDialog
            // Focusable so the window gets the back key and touches. Touches outside it don't
            // dismiss it.
            popupWin?.isFocusable = true
            popupWin?.isOutsideTouchable = false
            // Every dismissal restores full opacity, undoing the 0.6 dim applied after
            // showAtLocation.
            popupWin?.setOnDismissListener { backgroundAlpha(1.0f) }
        }
        // The refresh layout serves only as the anchor for the window token; the popup sits at the
        // bottom with no offset.
        popupWin!!.showAtLocation(mRefreshLayout, Gravity.BOTTOM, 0, 0)
        backgroundAlpha(0.6f)
    }

    /**
     * Unlike showErrorView, this leaves the area labels as they are.
     */
    private fun showEmptyView(drawableRes: Int = R.drawable.icon_empty, emptyMsg: String) {
        mEmptyLayout.setEmptyDrawable(drawableRes)
        mEmptyLayout.setEmptyMessage(emptyMsg)
        mEmptyLayout.showEmpty()
        endRequest()
    }

    /**
     * Resets the labels but not the province tag, so a chosen area is still sent after an error.
     */
    private fun showErrorView(drawableRes: Int = R.drawable.icon_error, errorMsg: String) {
        mEmptyLayout.setShowErrorButton(true)
        mEmptyLayout.setErrorDrawable(drawableRes)
        mEmptyLayout.setErrorMessage(errorMsg)
        mEmptyLayout.showError()
        mProvinceLabel.text = "区域：无"
        mCityLabel.text = ""
        mAreaLabel.text = ""
        endRequest()
    }

    /**
     * Changes the alpha of the whole activity window, which dims the screen behind the popup.
     */
    private fun backgroundAlpha(alpha: Float) {
        val lp = mActivity!!.window.attributes
        lp.alpha = alpha
        mActivity!!.window.attributes = lp
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels the requests tagged with this fragment so their callbacks don't touch views
        // after detach. Unbinds whenever bindService was called, even before the connection came.
        OkHttpUtils.getInstance().cancel(this)
        if (bound) {
            mActivity!!.unbindService(conn)
            bound = false
            service = null
        }
    }

    /**
     * Drops the popup so it is not leaked. It then hands the same cache path that cacheAddressData
     * writes to DataCleanManager.cleanCustomCache.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (popupWin != null) {
            popupWin?.dismiss()
            popupWin = null
        }
        val addressFileName = "${mActivity!!.filesDir.absolutePath}/$file_name_address"
        DataCleanManager.cleanCustomCache(addressFileName)
    }
}
