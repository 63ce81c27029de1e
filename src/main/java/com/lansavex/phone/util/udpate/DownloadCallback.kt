/*
 * Callbacks that report download success, progress as total and progress byte counts, or failure
 * with a message.
 */
package com.lansavex.phone.util.udpate

interface DownloadCallback {
    fun onDownloadSuccess()

    fun onDownloading(total: Long, progress: Long)

    fun onDownloadFailed(errorMsg: String)
}
