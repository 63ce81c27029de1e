/*
 * Downloads an APK from the URL passed in the start intent, shows its progress in a custom
 * notification, and opens the system installer when the download finishes. onStartCommand reads
 * "apkUrl", registers DownloadReceiver for the "DOWNLOAD_RECEIVER" broadcast and calls
 * startDownload. startDownload builds the notification and starts an xUtils GET that saves to
 * filePath. Progress callbacks redraw the RemoteViews and re-post the same notification id.
 * Success goes through callback to finishDownload, which installs and stops the service, and
 * errors go to showFailure. The state field is shared by these paths and by the receiver, which a
 * tap on the notification button triggers to pause, resume, retry or dismiss.
 */
package com.lansavex.phone.udpate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.lansavex.phone.Logger
import com.lansavex.phone.R
import com.lansavex.phone.p.InstallPermissionEvent
import com.lansavex.phone.s.a.DownloadCallback
import org.greenrobot.eventbus.EventBus
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x
import java.io.File
import kotlin.math.roundToInt

class UpdateService : Service() {

    /**
     * Default save path; onSuccess replaces it with the path xUtils actually wrote, and installApk
     * reads it afterwards.
     */
    private var filePath = Environment.getExternalStorageDirectory()?.path + "/lansavex/apk/lansavex.apk"
    /**
     * Handle of the running request; the receiver cancels it to pause, and startDownload replaces
     * it to resume.
     */
    private var downloadTask: Callback.Cancelable? = null

    /**
     * One fixed id, so every notify call replaces the same notification instead of adding a new
     * one.
     */
    private val notificationId = 21
    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    private val remoteViews by lazy {
        RemoteViews(packageName, R.layout.notification_apk_download)
    }
    /**
     * Built by buildNotification; updateProgress and the receiver re-post this object, so
     * buildNotification must run before either of them.
     */
    private var notification: Notification? = null
    private val receiver by lazy { DownloadReceiver() }

    /**
     * 最新的apk地址
     */
    private var apkUrl: String? = null

    /**
     * 下载状态
     */
    private var state = DownloadState.DOWNLOADING

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Removes an APK left by an earlier run, so a new service instance does not start from or
        // install a stale file.
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only a task that is not already cancelled, for example one the user paused.
        downloadTask?.let {
            if (!it.isCancelled) {
                downloadTask!!.cancel()
            }
        }

        if (receiver != null) {
            this@UpdateService.unregisterReceiver(receiver)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no apkUrl extra, the receiver is not registered and no download starts.
        this.apkUrl = intent?.getStringExtra("apkUrl")
        if (this.apkUrl != null) {
            //开启下载的通知栏广播接收
            val intent = IntentFilter()
            intent.addAction("DOWNLOAD_RECEIVER")
            this@UpdateService.registerReceiver(receiver, intent)

            startDownload()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * 开始下载
     */
    private fun startDownload() {
        buildNotification()

        val request = RequestParams(apkUrl)
        // prepareDownloadFile makes the folder and an empty file first, then returns the absolute
        // path.
        request.setSaveFilePath(prepareDownloadFile())
        // Auto-rename lets xUtils save under another name, which is why onSuccess stores the
        // returned file's path.
        request.setAutoRename(true)
        request.setAutoResume(true)
        downloadTask = x.http().get(request, object : Callback.ProgressCallback<File> {
            override fun onStarted() {
            }

            override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {
                updateProgress(total, current)
            }

            override fun onCancelled(cancelled: Callback.CancelledException?) {
            }

            override fun onSuccess(result: File?) {
                result?.let { filePath = it.absolutePath }
                callback.onSuccess()
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                // A null exception becomes the text "null" here.
                callback.onFailure(ex.toString())
            }

            override fun onWaiting() {

            }

            override fun onFinished() {

            }
        })
    }

    private fun prepareDownloadFile(): String {
        val apkFile = File(filePath)
        var isMakedir = true
        if (!apkFile.exists()) {
            // mkdirs returns false when the folder already exists, so the empty file is created
            // only when the folder was new; the path is returned either way.
            isMakedir = apkFile.parentFile.mkdirs()
            if (isMakedir) {
                apkFile.createNewFile()
            }
        }
        return apkFile.absolutePath
    }

    /**
     * 构建notification
     */
    private fun buildNotification() {
        val notificationBuilder: NotificationCompat.Builder
        //android 8.0 开启渠道
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            val channel_id = "channel_1"
            val channel_name = "channel_name_1"
            val notificationChannel =
                NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel)
            notificationBuilder = NotificationCompat.Builder(this@UpdateService, channel_id)
        } else {
            notificationBuilder = NotificationCompat.Builder(this@UpdateService)
        }
        // Ongoing and not auto-cancelled, so the user cannot swipe it away during the download.
        notificationBuilder.setAutoCancel(false)
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .priority = Notification.PRIORITY_MAX

        remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false)
        remoteViews.setImageViewResource(R.id.notication_logo, R.mipmap.ic_launcher)

        // A tap on the button sends this broadcast to the DownloadReceiver registered in
        // onStartCommand.
        val intent = Intent("DOWNLOAD_RECEIVER")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val pending = PendingIntent.getBroadcast(
            this@UpdateService,
            17,
            intent,
            0
        )
        remoteViews.setOnClickPendingIntent(R.id.suspend_btn, pending)

        notificationBuilder.setContent(remoteViews)
        notificationBuilder.setContentTitle("开始下载...")
        notification = notificationBuilder.build()

        // FLAG_NO_CLEAR keeps it through clear-all, and FLAG_ONLY_ALERT_ONCE stops each progress
        // update from alerting again.
        notification!!.flags = notification!!.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONLY_ALERT_ONCE
        notificationManager.notify(notificationId, notification)
    }

    private fun updateProgress(totalBytes: Long, downloadedBytes: Long) {
        remoteViews.setTextViewText(R.id.size_label,formatSize(downloadedBytes) + "/" + formatSize(totalBytes))

        // Rounded percentage; for example 5,242,880 of 20,971,520 bytes gives 25.
        val percent = (downloadedBytes * 100f / totalBytes).roundToInt()
        remoteViews.setTextViewText(R.id.progress_label,"$percent%",)
        remoteViews.setProgressBar(R.id.progress_bar, 100, percent, false)
        notificationManager.notify(notificationId, notification)
    }

    private fun formatSize(size: Long): String {
        return when {
            // Picks the largest unit the size reaches; for example 1,572,864 bytes shows as "1.5M"
            // and 2,048 bytes as "2k".
            size >= 1024 * 1024 -> formatMegabytes(size) + "M"
            size >= 1024 -> formatKilobytes(size) + "k"
            else -> size.toString() + "b"
        }
    }

    private fun formatMegabytes(bytes: Long): String {
        // Rounds megabytes to two decimals: 1,572,864 / 1,048,576 = 1.5, times 100 is 150, rounded
        // and divided by 100 gives "1.5".
        return (Math.round(bytes.toFloat() / (1024 * 1024) * 100f) / 100f).toString()
    }

    private fun formatKilobytes(bytes: Long): String {
        // Integer division drops the remainder before rounding, so 1,535 bytes gives "1".
        return (Math.round((bytes / 1024).toFloat())).toString()
    }

    private fun finishDownload() {
        // With SUCCESS, the next button tap only dismisses the notification.
        state = DownloadState.SUCCESS
        remoteViews.setViewVisibility(R.id.suspend_btn,View.GONE)
        remoteViews.setTextViewText(R.id.progress_label,"下载完成")
        notificationManager.notify(notificationId, notification)

        //下载完成后2秒关闭通知栏
        Handler().postDelayed({
            UpdateService@ notificationManager.cancel(notificationId)
        }, 2000)

        // Installs before stopSelf; onDestroy then cancels the task and unregisters the receiver.
        installApk()
        stopSelf()
    }

    //下载回调
    private val callback = object : DownloadCallback {
        override fun onSuccess() {
            finishDownload()
        }

        override fun onFailure(errorMsg: String) {
            showFailure(errorMsg)
        }

    }

    private fun showFailure(errorMsg: String) {
        Logger.error(errorMsg)
        //下载失败
        state = DownloadState.FAIL
        remoteViews.setTextViewText(R.id.suspend_btn,"重试")
        remoteViews.setTextViewText(R.id.progress_label,"下载失败")
        remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false)
        notificationManager.notify(notificationId, notification)
    }

    //通过FileProvider获取apk的Uri，并授予读取权限
    private fun getApkUri(intent: Intent, apkFile: File): Uri {
        // The read grant lets the installer open the content URI that FileProvider returns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // The authority must match a FileProvider declared by the app, or getUriForFile throws.
        return FileProvider.getUriForFile(this, "com.lansavex.phone.fileprovider", apkFile)
    }

    fun installApk() {
        val apkFile = File(filePath)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        //兼容7.0以上
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, without permission to install unknown apps, it posts
            // InstallPermissionEvent and returns without opening the installer; the APK stays at
            // filePath.
            if (!packageManager.canRequestPackageInstalls()) {
                EventBus.getDefault().post(InstallPermissionEvent())
                return
            }

            getApkUri(intent, apkFile)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getApkUri(intent, apkFile)
        } else {
            // Before API 24 a plain file URI is passed; setFlags replaces any flags set earlier.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Uri.fromFile(apkFile)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    }

    private enum class DownloadState {
        DOWNLOADING, PAUSE, FAIL, SUCCESS
    }

    /**
     * 广播接收，暂停/继续下载
     */
    internal inner class DownloadReceiver : BroadcastReceiver() {

        /**
         * Each tap moves through the states: DOWNLOADING cancels and becomes PAUSE; PAUSE or FAIL
         * starts a new request and becomes DOWNLOADING; SUCCESS cancels the notification and
         * returns without posting it again.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action == "DOWNLOAD_RECEIVER") {
                when (state) {
                    DownloadState.SUCCESS -> {
                        notificationManager.cancel(notificationId)
                        return
                    }
                    DownloadState.FAIL, DownloadState.PAUSE -> {
                        remoteViews.setTextViewText(R.id.suspend_btn,"暂停")
                        remoteViews.setTextViewText(R.id.progress_label,"")

                        // startDownload rebuilds the notification over the same RemoteViews, so
                        // the texts set just above carry over into it.
                        startDownload()
                        state = DownloadState.DOWNLOADING
                    }
                    DownloadState.DOWNLOADING -> {
                        downloadTask!!.cancel()

                        remoteViews.setTextViewText(R.id.suspend_btn,"继续")
                        remoteViews.setTextViewText(R.id.progress_label,"已暂停")
                        state = DownloadState.PAUSE
                    }
                }
                // Re-posts the notification for the pause and resume branches so the new button
                // and label texts appear.
                notificationManager.notify(notificationId, notification)
            }
        }
    }

    companion object
}
