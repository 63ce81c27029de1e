/*
 * Hosts a Flutter engine inside a native screen and carries out the native actions that Dart
 * needs: permissions, camera, gallery, QR scanning, location, dialing, APK install, toasts and a
 * loading dialog. Results go back through result objects and callbacks on the AppChannel
 * singleton, which initFlutter wires to this activity and the engine's Dart executor. onCreate
 * must run setContentView before initFlutter, and initLocation only prepares the listener that
 * startLocation later registers. State crosses calls through fields: takePhoto sets tempFile,
 * which onActivityResult later compresses, and requestPermission sets perms, which
 * onPermissionsGranted compares against. Lifecycle callbacks are forwarded to the engine's
 * lifecycle channel.
 */
package com.lansavex.phone

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import c.h.a.k.i
import c.h.a.k.v

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.lansavex.phone.card.CardMainActivity
import com.lansavex.phone.p.InstallPermissionEvent
import com.lansavex.phone.p.PayResultEvent
import com.lansavex.phone.p.TabEvent
import com.lansavex.phone.q.AppChannel
import com.lansavex.phone.sweetalert.SweetAlertDialog
import com.lansavex.phone.t.CryptoUtils
import com.lansavex.phone.t.FileUtils
import com.lansavex.phone.t.ImageCompressor
import com.lansavex.phone.udpate.UpdateChecker
import com.lansavex.phone.zxing.activity.CaptureActivity

import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements EasyPermissions callbacks; they are reached only because onRequestPermissionsResult
 * forwards the system result to EasyPermissions.
 */
class MainActivity : AppCompatActivity(),
    EasyPermissions.PermissionCallbacks {
    /**
     * Camera output target, assigned in takePhoto before the camera starts and read when its
     * result arrives; reading it earlier throws because it is lateinit.
     */
    private lateinit var tempFile: File
    /**
     * Destination of the compressed copy, reassigned on every camera or gallery result.
     */
    private lateinit var imageFile: File
    private var flutterView: FlutterView? = null
    /**
     * Created once in initFlutter and destroyed in onDestroy; every lifecycle forward is
     * null-safe.
     */
    private var flutterEngine: FlutterEngine? = null
    /**
     * Filled by requestPermission; onPermissionsGranted reads its size, so a grant callback before
     * any requestPermission call throws.
     */
    private lateinit var perms: Array<String>
    /**
     * App-private files directory where both raw and compressed photos are written; concatenation
     * makes the value a non-null String.
     */
    private val filesPath = XmgApplication.getApplication().mContext.filesDir?.path + ""
    /**
     * External storage root, used by installApk as the file to install.
     */
    private val externalStoragePath: String = Environment.getExternalStorageDirectory()?.path + ""

    /**
     * Shares the value 1 with captureRequestCode, but permission results arrive in
     * onRequestPermissionsResult and activity results in onActivityResult, so the two never meet
     * in one dispatch.
     */
    private val permissionRequestCode = 1
    private val captureRequestCode = 1
    private val pickImageRequestCode = 2
    private val cameraRequestCode = 3
    private val installRequestCode = 5
    /**
     * Loading dialog, its animation and target view are built lazily by showLoading and kept for
     * reuse.
     */
    private var loadingDialog: Dialog? = null
    private var loadingAnimation: Animation? = null
    private var loadingImageView: ImageView? = null
    /**
     * One Toast instance reused by showToast so a new message replaces the text instead of
     * stacking toasts.
     */
    private var toast: Toast? = null

    /**
     * Only installs the listener on AppChannel; nothing is received until startLocation registers
     * it and starts the manager. On a GPS or network fix it answers locationResult with
     * "longitude,latitude", e.g. 116.4 and 39.9 give "116.4,39.9", then unregisters and stops, so
     * each startLocation yields one fix. Other location types show a toast and keep listening.
     */
    private fun initLocation() {
        AppChannel.instance.locationListener = object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                // The !! throws if the SDK delivers a null location.
                Log.v("MainActivity", "定位成功=== 经度：${location!!.longitude}" + "${location.latitude}" + "${location.f()}")
                when (location.locType) {
                    BDLocation.TypeGpsLocation, BDLocation.TypeNetWorkLocation -> {
                        val longAndLa =
                            location.longitude.toString() + "," + location.latitude.toString()
                        AppChannel.instance.locationResult.success(longAndLa)
                        // Inside the anonymous object, this is the listener itself, which is what
                        // gets unregistered.
                        LocationManager.getInstance().unregister(this)
                        LocationManager.getInstance().stop()
                    }
                    else -> {
                        Toast.makeText(this@MainActivity, "location error", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Non-cancelable prompt whose confirm button opens this package's unknown-sources settings
     * page with installRequestCode, so onActivityResult re-checks the permission and either shows
     * this dialog again or installs.
     */
    private fun showUnknownSourcesDialog() {
        val dialog = SweetAlertDialog(this)
        dialog.setTitleText("")
        dialog.setContentText("安装应用需要打开未知来源权限，请去设置中开启权限")
        dialog.setConfirmText("")
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setConfirmClickListener {
            val uri = Uri.parse("package:$packageName")
            val intent =
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
            startActivityForResult(intent, installRequestCode)
        }
        dialog.show()
        dialog.setConfirmButtonStyle()
    }

    /**
     * Adds read-grant, new-task and default-category flags to the caller's intent as a side
     * effect, then turns the file into a content URI through FileProvider.
     */
    private fun getFileUri(intent: Intent, file: File): Uri {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)

        return FileProvider.getUriForFile(this, "", file)
    }

    /**
     * On API 21 and up, content is laid out behind a transparent status bar; OR-ing keeps the
     * visibility flags already set. Older versions fall back to a translucent status bar.
     */
    private fun setTransparentStatusBar(activity: Activity) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val option: Int = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Maps three boolean intent extras to engine flags; for example only trace-startup set gives
     * ["--trace-startup"]. Returns null when none are set so the engine uses its defaults.
     */
    private fun getStartupArgs(intent: Intent): Array<String?>? {
        val args = ArrayList<String?>()

        if (intent.getBooleanExtra("trace-startup", false))
            args.add("--trace-startup")

        if (intent.getBooleanExtra("start-paused", false))
            args.add("--start-paused")

        if (intent.getBooleanExtra("enable-dart-profiling", false))
            args.add("--enable-dart-profiling")
        return if (args.isEmpty()) null else args.toTypedArray()
    }

    /**
     * The engine is built and its default Dart entrypoint started only when none exists yet; the
     * view is looked up from the inflated layout, so setContentView must come first.
     */
    private fun initFlutter() {
        val args = getStartupArgs(intent)
        if (flutterEngine == null) {
            flutterEngine = FlutterEngine(this, args)
            flutterEngine!!.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        }
        flutterView = findViewById(R.id.flutter_view)
        flutterView?.attachToFlutterEngine(flutterEngine!!)
        // Gives AppChannel the executor and this activity, so channel handlers can call back into
        // the methods here.
        AppChannel.instance.setup(flutterEngine!!.dartExecutor, this)
    }

    /**
     * Each branch answers permissionResult with the same value, so the denied permission type does
     * not change what Dart receives. When any denial is permanent, the app-settings dialog
     * follows.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d("MAINACTIVITY", "onPermissionsDenied:$requestCode:$perms")
        if (perms.contains(Manifest.permission.ACCESS_FINE_LOCATION) || perms.contains(
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) || perms.contains(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
        ) {
            AppChannel.instance.permissionResult.success("")
        } else if (perms.contains(Manifest.permission.CAMERA)) {
            AppChannel.instance.permissionResult.success("")
        } else {
            AppChannel.instance.permissionResult.success("")
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    /**
     * Encrypts the method and message together with CryptoUtils and pushes the result as one event
     * on AppChannel's eventSink.
     */
    fun sendToFlutter(method: String?, message: String?) {
        val encryptedData = CryptoUtils.encrypt(method, message)
        AppChannel.instance.eventSink.success(encryptedData)
    }

    /**
     * A new FlutterSender is built per call; nothing is cached between sends.
     */
    fun sendMapToFlutter(map: Map<String, Any>?) {
        val flutterSender = FlutterSender(this)
        flutterSender.sendMap(map)
    }

    /**
     * Runs on the main thread because showUnknownSourcesDialog builds UI; it receives events only
     * while registered, between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun androidEventBus(resultMsg: InstallPermissionEvent) {
        //权限申请回调
        showUnknownSourcesDialog()
    }

    /**
     * Reports "200" only when as many permissions were granted as requestPermission asked for;
     * with 7 requested and 5 granted nothing is sent here, and the denied ones go through
     * onPermissionsDenied.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d("MAINACTIVITY", "onPermissionsGranted onPermissionsDenied:$requestCode:$perms")
        if (this.perms.size == perms.size) {
            AppChannel.instance.permissionResult.success("200")
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
     */
    fun dial(phone: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("" + phone))
        startActivity(intent)
    }

    fun sendStringToFlutter(data: String?) {
        val flutterSender = FlutterSender(this)
        flutterSender.sendString(data)
    }

    /**
     * First call inflates the custom layout and sets its background alpha to 200 of 255; later
     * calls only swap the text in the cached view. Duration and centering are set again on each
     * call.
     */
    fun showToast(message: String) {
        if (toast == null) {
            toast = Toast(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_toast, null)
            val background = view.background
            background.alpha = 200
            val textView = view.findViewById<View>(R.id.toastMessage) as TextView
            textView.text = message
            toast!!.view = view
        } else {
            val textView = toast!!.view!!.findViewById<View>(R.id.toastMessage) as TextView
            textView.text = message
        }
        toast!!.duration = Toast.LENGTH_SHORT
        toast!!.setGravity(Gravity.CENTER, 0, 0)
        toast!!.show()
    }

    /**
     * The dialog is dismissed and dropped only when it is showing and the activity is alive;
     * otherwise the instance stays for showLoading to reuse. The animation is always cancelled and
     * dropped, and showLoading reloads it.
     */
    fun dismissLoading() {
        if (loadingDialog != null) {
            val dialog = loadingDialog
            if (dialog!!.isShowing && !isDestroyed) {
                dialog.dismiss()
                loadingDialog = null
            }
        }
        if (loadingAnimation != null) {
            loadingAnimation!!.cancel()
            loadingAnimation = null
        }
    }

    fun isExternalStorageMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Dispatches on requestCode; each branch answers a different AppChannel result or callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == captureRequestCode) {
            val doorNumber = data?.getStringExtra("tag_sim_number")
            // A missing or empty scan value returns without answering scanResult.
            if (doorNumber == null || doorNumber == "") return
            Log.e("mianactivity", doorNumber ?: "")
            if (!TextUtils.isEmpty(doorNumber)) {
                AppChannel.instance.scanResult.success(doorNumber)
            }
        } else if (requestCode == cameraRequestCode) {
            // Camera cancelled or failed: no file is processed and photoResult is not answered.
            if (resultCode != Activity.RESULT_OK) return
            // Name is the current millis plus "final.jpg", so repeated captures do not overwrite
            // each other.
            val imageName = System.currentTimeMillis().toString() + "final.jpg"
            if (!FileUtils.prepareFile(filesPath, imageName)) {
                return
            }
            imageFile = File(filesPath, imageName)
            // photoResult is answered before compression starts; the finished path arrives later
            // through onCameraImage.
            AppChannel.instance.photoResult.success("")
            // Compression runs off the main thread, and the result is posted back with
            // runOnUiThread because Flutter channel calls must be made on the main thread.
            Thread {
                val file = ImageCompressor.compress(
                    tempFile.path,
                    imageFile.path,
                    500,
                    true
                )
                runOnUiThread {
                    AppChannel.instance.onCameraImage(file.path)
                }
            }.start()
        } else if (requestCode == pickImageRequestCode) {
            if (data == null || data.data == null) return
            // The picked content URI is handed to i.b, and the returned value serves as the
            // compression source path.
            val filePath = i.b(this, data.data)
            val imageName = System.currentTimeMillis().toString() + "final.jpg"
            if (!FileUtils.prepareFile(filesPath, imageName)) {
                return
            }
            imageFile = File(filesPath, imageName)
            AppChannel.instance.photoResult.success("")
            Thread {
                val file = ImageCompressor.compress(
                    filePath,
                    imageFile.path,
                    500,
                    false
                )
                runOnUiThread {
                    AppChannel.instance.onGalleryImage(file.path)
                }
            }.start()
        } else if (requestCode == installRequestCode) {
            // Returning from the settings page: on Android O and up without install permission the
            // dialog is shown again, otherwise installation starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !packageManager.canRequestPackageInstalls()
            ) {
                showUnknownSourcesDialog()
            } else {
                installApk()
            }
        }
    }

    /**
     * super is never called, so back never closes the activity directly; ExitGuardHelper may
     * consume it, otherwise Dart decides through onBack.
     */
    override fun onBackPressed() {
        if (ExitGuardHelper.check()) return
        AppChannel.instance.onBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        setTransparentStatusBar(this)
        // Registering here enables the three @Subscribe handlers until onDestroy unregisters them.
        EventBus.getDefault().register(this)
        initFlutter()
        initLocation()
    }

    override fun onDestroy() {
        // The view is detached before the engine is destroyed so it does not keep drawing from a
        // dead engine.
        flutterView?.detachFromFlutterEngine()
        flutterEngine?.destroy()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        LocationManager.getInstance().unregister(AppChannel.instance.locationListener)
    }

    /**
     * Lifecycle mapping sent to Dart: pause means inactive, resume means resumed, stop means
     * paused.
     */
    override fun onPause() {
        super.onPause()
        flutterEngine?.lifecycleChannel?.appIsInactive()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        flutterEngine?.lifecycleChannel?.appIsResumed()
    }

    override fun onStop() {
        super.onStop()
        flutterEngine?.lifecycleChannel?.appIsPaused()
    }

    /**
     * On Android N and up the file is shared as a content URI with a read grant through
     * getFileUri; older versions use a plain file URI. The APK MIME type lets the system installer
     * handle the intent.
     */
    fun installApk() {
        val file = File(externalStoragePath)
        var fileUri: Uri
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//获取文件file的UR
            fileUri = getFileUri(intent, file)
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            fileUri = Uri.fromFile(file)
        }
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
        startActivity(intent) //install
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun payEventBus(payResultEvent: PayResultEvent) {
        AppChannel.instance.onPayResult()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun checkUpdate() {
        UpdateChecker(this).check()
    }

    fun openPayment() {
        startActivity(Intent(this, PaymentActivity::class.java))
    }

    /**
     * If all seven permissions are already held, answers "200" at once; otherwise asks with a
     * rationale under permissionRequestCode, and the answer arrives through the EasyPermissions
     * callbacks. Both paths return false.
     */
    @AfterPermissionGranted(1000)
    fun requestPermission(): Boolean {
        val WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
        val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
        val READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"
        val CAMERA = "android.permission.CAMERA"
        val FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
        val COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        val LOCATION_EXTRA = "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
        perms = arrayOf(
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE,
            READ_PHONE_STATE,
            CAMERA, FINE_LOCATION,
            COARSE_LOCATION, LOCATION_EXTRA
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            AppChannel.instance.permissionResult.success("200")
            return false
        } else {
            val message = getString(R.string.requst_permission_tip)
            EasyPermissions.requestPermissions(
                this,
                message,
                permissionRequestCode,
                *perms
            )
        }
        return false
    }

    /**
     * Before KitKat a generic image content picker is used, later the media-store image picker. If
     * no app can handle the intent, the exception is caught and a message goes to v.b instead of
     * crashing.
     */
    fun pickImage() {
        var intent: Intent
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
        } else {
            intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }
        try {
            startActivityForResult(intent, pickImageRequestCode)
        } catch (e: Exception) {
            v.b(
                application,
                "无法打开相册，请检查相册是否开启"
            )
        }
    }

    fun openCardPage() {
        startActivity(Intent(this, CardMainActivity::class.java))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun tabEventBus(event: TabEvent) {
        AppChannel.instance.onTabChanged()
    }

    /**
     * Returns silently, without starting the camera, when storage is not mounted or the file
     * cannot be prepared. tempFile is set before launch because onActivityResult compresses it.
     */
    fun takePhoto() {
        if (!isExternalStorageMounted()) {
            return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val imageName = System.currentTimeMillis().toString() + ".jpg"
        if (!FileUtils.prepareFile(filesPath, imageName)) {
            return
        }
        tempFile = File(filesPath, imageName)
        var imageUri: Uri
        // On Android N and up the camera app gets a content URI with read and write grants so it
        // can write into app-private storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "", tempFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            imageUri = Uri.fromFile(tempFile)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(
            intent,
            cameraRequestCode
        )
    }

    fun showAgreement() {
        AgreementHelper.show(this)
    }

    /**
     * Builds the dialog once and centers its window. When already showing, a call does nothing;
     * otherwise the animation is loaded if needed, the dialog shown and the spinner started.
     */
    fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = Dialog(this, R.style.loading_dialog)
            val loadingView =
                LayoutInflater.from(this).inflate(R.layout.pdialog_loading_layout, null)
            loadingImageView = loadingView.findViewById(R.id.imageViewLoading)
            loadingDialog!!.setContentView(loadingView)
            val window = loadingDialog!!.window
            val layoutParams = window!!.attributes
            layoutParams.gravity = Gravity.CENTER
        }
        if (!loadingDialog!!.isShowing) {
            if (loadingAnimation == null) {
                loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loading)
            }
            loadingDialog!!.show()
            loadingImageView?.startAnimation(loadingAnimation)
        }
    }

    fun startCaptureActivity() {
        Log.e("MainActivity", "startCaptureActivity")
        // The scanner's result returns under captureRequestCode to the scan branch of
        // onActivityResult.
        startActivityForResult(Intent(this, CaptureActivity::class.java), captureRequestCode)
    }

    /**
     * Uses the listener set in initLocation, so initLocation must have run; the listener stops the
     * manager itself after the first GPS or network fix.
     */
    fun startLocation() {
        Log.e("MainActivity", "startLocation")
        LocationManager.getInstance().register(AppChannel.instance.locationListener)
        LocationManager.getInstance().start()
    }
}
