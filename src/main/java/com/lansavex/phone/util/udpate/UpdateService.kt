/*
 * Downloads an APK from a URL given in the start intent and shows its progress in an ongoing
 * notification. Once the file's package name and signatures match the running app, it hands the
 * file to the system installer. onStartCommand registers a receiver for the notification button
 * and calls download(), whose library callbacks feed updateNotification, downloadFail or
 * downloadSuccess. All of these edit one shared RemoteViews and re-post the same notification
 * object under one id, so showNotificationProgress must run before any update. The status field
 * decides what a button tap does.
 */
package com.lansavex.phone.util.udpate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.RemoteViews

import com.lansavex.phone.R
import com.lansavex.phone.util.LogUtils

import java.io.File

import kotlin.math.roundToInt

import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

class UpdateService : Service() {

    companion object {
        /**
         * 暂停/继续广播的请求码
         */
        private const val REQ_DOWNLOAD = 17
        /**
         * 广播过滤器
         */
        private const val RECEIVER_DOWNLOAD = "DOWNLOAD_RECEIVER"
        /**
         * 通道id和名称
         */
        private const val channelId = "channel_1"
        private const val channelName = "channel_name_1"
    }

    /**
     * apk下载的网络链接
     */
    private var apkUrl: String? = null
    /**
     * apk下载请求
     */
    private var cancelable: Callback.Cancelable? = null
    /**
     * 通知
     */
    private var notification: Notification? = null
    /**
     * 下载路径
     */
    private var apkPath = Environment.getExternalStorageDirectory()?.path + "/lansavex/apk/lansavex.apk"
    /**
     * 广播
     */
    private val receiver: BroadcastReceiver by lazy {
        MyReceiver()
    }
    /**
     * 通知id
     */
    private val notificationId: Int = 21
    /**
     * 通知管理
     */
    private val notificationManager : NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * 实现通知更新
     */
    private val mRemoteViews: RemoteViews by lazy {
        RemoteViews(packageName, R.layout.notification_apk_download)
    }
    /**
     * 下载状态
     */
    private enum class Status {
        /**
         * 下载中
         */
        DOWNLOADING,
        /**
         * 暂停
         */
        PAUSE,
        /**
         * 下载失败
         */
        FAIL,
        /**
         * 下载成功
         */
        SUCCESS
    }
    /**
     * 下载状态默认为下载中
     */
    private var status: Status = Status.DOWNLOADING

    /**
     * 下载接口回调
     */
    private val downloadCallback: DownloadCallback = object : DownloadCallback {

        override fun onDownloading(total: Long, progress: Long) {
            updateNotification(total, progress)
        }

        // Failures from the request in download() reach downloadFail through this object, and so
        // does the success path below.
        override fun onDownloadFailed(errorMsg: String) {
            downloadFail(errorMsg)
        }

        override fun onDownloadSuccess() {
            downloadSuccess()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // 如果路径存在则清空
        val apkFile = File(apkPath)
        // Each new service instance starts from an empty file at the fixed path, while a pause and
        // resume within one instance keeps the partly written file.
        if (apkFile.exists()) {
            apkFile.delete()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        apkUrl = intent?.getStringExtra("apkUrl")
        // Without an apkUrl extra, nothing is registered or downloaded.
        if (apkUrl != null) {
            // 建立广播过滤
            val filter = IntentFilter()
            filter.addAction(RECEIVER_DOWNLOAD)
            // The PendingIntent built in showNotificationProgress sends this same action, so taps
            // on the notification button arrive here.
            registerReceiver(receiver, filter)
            download()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * 下载
     */
    private fun download() {
        // 在通知栏显示进度
        showNotificationProgress()
        // 下载
        val requestParams = RequestParams(apkUrl)
        // saveApkPath may create the parent folders and an empty file at apkPath before the
        // request starts.
        val apkFile = saveApkPath()
        requestParams.saveFilePath = apkFile
        // With auto-rename on, the finished file can end up under another name, so onSuccess
        // copies the result's path back into apkPath before it is checked.
        requestParams.isAutoRename = true
        // Auto-resume lets the library continue from the partial file when a paused download is
        // started again.
        requestParams.isAutoResume = true
        // The returned Cancelable is what a pause and onDestroy cancel, and every call to
        // download() replaces it.
        cancelable = x.http().get(requestParams, object : Callback.ProgressCallback<File> {
            override fun onStarted() {
            }

            // A pause cancels the request and lands here, and since this is empty, a pause changes
            // no status or labels.
            override fun onCancelled(cex: Callback.CancelledException?) {
            }

            override fun onSuccess(result: File?) {
                result?.let { apkPath = it.absolutePath }
                downloadCallback.onDownloadSuccess()
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                // ex is nullable, so the logged message can be the text null.
                downloadCallback.onDownloadFailed(ex.toString())
            }

            override fun onWaiting() {

            }

            override fun onFinished() {

            }

            override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {
                updateNotification(total, current)
            }
        })
    }

    /**
     * 通知展示
     */
    private fun showNotificationProgress() {
        // From Android O, a notification must name a channel, and creating a channel with an
        // existing id again does not add a second one.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建通道对象
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
            NotificationCompat.Builder(this, channelId)
        } else {
            NotificationCompat.Builder(this)
        }
        builder.setAutoCancel(false).setOngoing(true).setSmallIcon(R.drawable.ic_launcher)
        builder.priority = Notification.PRIORITY_MAX
        //下面更新通知数据
        mRemoteViews.setProgressBar(R.id.progress_bar, 100, 0, false)
        mRemoteViews.setImageViewResource(R.id.notication_logo, R.drawable.ic_launcher)
        // A tap on the suspend button broadcasts RECEIVER_DOWNLOAD with request code REQ_DOWNLOAD,
        // and MyReceiver handles it according to status.
        val pendingIntent = PendingIntent.getBroadcast(this, REQ_DOWNLOAD, Intent(RECEIVER_DOWNLOAD), 0)
        mRemoteViews.setOnClickPendingIntent(R.id.suspend_btn, pendingIntent)
        builder.setContent(mRemoteViews)
        builder.setTicker("开始下载...")
        notification = builder.build()
        // ONLY_ALERT_ONCE keeps the many later notify calls from alerting again, and NO_CLEAR
        // keeps the notification from being swiped away.
        notification!!.flags = notification!!.flags or Notification.FLAG_ONLY_ALERT_ONCE or Notification.FLAG_NO_CLEAR
        notificationManager.notify(notificationId, notification)

    }

    /**
     * 更新通知
     *
     * @param current 当前进度
     * @param total 总进度
     */
    private fun updateNotification(total: Long, current: Long) {
        // For example, 524288 of 2097152 bytes shows 512k/2.0M.
        mRemoteViews.setTextViewText(R.id.size_label, "${formatSize(current)}/${formatSize(total)}")
        // This gives the percentage for the bar: 524288 of 2097152 bytes gives 25.
        val result = Math.round(current * 100.0f / total)
        mRemoteViews.setTextViewText(R.id.progress_label, "$result%")
        mRemoteViews.setProgressBar(R.id.progress_bar, 100, result, false)
        // The notification's content is mRemoteViews, so re-posting it under the same id shows the
        // edits above.
        notificationManager.notify(notificationId, notification)
    }

    /**
     * 下载失败
     */
    private fun downloadFail(errorMsg: String) {
        LogUtils.d(errorMsg)
        // With FAIL set, the next button tap starts download() again.
        status = Status.FAIL
        mRemoteViews.setTextViewText(R.id.suspend_btn, "重试")
        mRemoteViews.setTextViewText(R.id.progress_label, "下载失败")
        mRemoteViews.setProgressBar(R.id.progress_bar, 100, 0, false)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * 下载成功
     */
    private fun downloadSuccess() {
        val apkFile = File(apkPath)
        // A file whose package name or signatures differ from this app is deleted and reported
        // through downloadFail instead of being installed.
        if (!isSignedAsThisApp(apkFile)) {
            apkFile.delete()
            downloadFail("apk package or signature does not match installed app")
            return
        }
        status = Status.SUCCESS
        mRemoteViews.setViewVisibility(R.id.suspend_btn, View.GONE)
        mRemoteViews.setTextViewText(R.id.progress_label, "下载完成")
        notificationManager.notify(notificationId, notification)
        // The completed notification is removed two seconds later, after installation has been
        // started.
        Handler().postDelayed({
            notificationManager.cancel(notificationId)
        }, 2000)
        installApp()
        // Stopping the service runs onDestroy, which unregisters the receiver.
        stopSelf()
    }

    /**
     * apk文件存储路径，存储在sd卡根目录
     *
     * @return apk文件存储路径
     */
    private fun saveApkPath(): String {
        val downloadFile = File(apkPath)
        // mkdirs returns false when the folders already exist, so the empty file is created here
        // only when the folders were just made.
        if (!downloadFile.exists() && downloadFile.parentFile.mkdirs()) {
            downloadFile.createNewFile()
        }
        return downloadFile.absolutePath
    }
    /**
     * 校验apk的包名和签名与当前应用一致
     */
    private fun isSignedAsThisApp(file: File): Boolean {
        if (!file.isFile) {
            return false
        }
        val pm = packageManager
        // A file the package manager cannot parse as an archive fails the check.
        val archiveInfo = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archiveInfo.packageName != packageName) {
            return false
        }
        val archiveSignatures = archiveInfo.signatures
        if (archiveSignatures == null || archiveSignatures.isEmpty()) {
            return false
        }
        val installedSignatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
        // The signatures are compared as sets, so order and repeats don't matter, but the archive
        // must carry exactly the installed signatures.
        return archiveSignatures.toSet() == installedSignatures.toSet()
    }
    /**
     * 安装新应用
     */
    private fun installApp() {
        val file = File(apkPath)
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
        }
        val uri: Uri
        // From Android N, a file URI passed to another app throws, so the file is shared through
        // the FileProvider with a read grant. The authority must match the provider this app
        // declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            uri = FileProvider.getUriForFile(this, "com.lansavex.phone.fileprovider", file)
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            uri = Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    }
    /**
     * B转换成K或者M
     *
     * @param size B
     * @return String (M / K / B)
     */
    private fun formatSize(size: Long): String =
        when {
            // byteToMB rounds to two decimals: 1234567 bytes is 1.1773… MB, times 100 rounds to
            // 118, which shows as 1.18M.
            size>=1048576 -> "${byteToMB(size)}M"
            // byteToKB divides as integers before rounding, so the rounding changes nothing and
            // 2047 bytes shows 1k.
            size>=1024 -> "${byteToKB(size)}k"
            else -> "${size}b"
        }
    /**
     * 将字节转成M（B/1048576 四舍五入保留两位小数）
     */
    private fun byteToMB(bt: Long): String = (Math.round(100.0f * (bt.toFloat() / (1024 * 1024))) / 100.0f).toString()
    /**
     * 将字节转成K（B/1024 取整）
     */
    private fun byteToKB(bt: Long): String = (bt / 1024).toFloat().roundToInt().toString()

    override fun onDestroy() {
        super.onDestroy()
        // Any request still running is cancelled so that no progress or result callback touches
        // the notification after the service is gone.
        if (cancelable != null && !cancelable!!.isCancelled) {
            cancelable!!.cancel()
        }
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }

    inner class MyReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action == RECEIVER_DOWNLOAD) {
                when (status) {
                    Status.DOWNLOADING -> {
                        // Cancelling leads to the empty onCancelled, so the paused labels and
                        // status are set only here.
                        cancelable!!.cancel()
                        mRemoteViews.setTextViewText(R.id.suspend_btn, "继续")
                        mRemoteViews.setTextViewText(R.id.progress_label, "已暂停")
                        status = Status.PAUSE
                        notificationManager.notify(notificationId, notification)
                    }
                    Status.PAUSE, Status.FAIL -> {
                        mRemoteViews.setTextViewText(R.id.suspend_btn, "暂停")
                        mRemoteViews.setTextViewText(R.id.progress_label, "")
                        // download() rebuilds and re-posts the notification and replaces
                        // cancelable, and status goes back to DOWNLOADING after it.
                        download()
                        status = Status.DOWNLOADING
                        notificationManager.notify(notificationId, notification)
                    }
                    Status.SUCCESS -> {
                        notificationManager.cancel(notificationId)
                    }
                }
            }
        }
    }
}
