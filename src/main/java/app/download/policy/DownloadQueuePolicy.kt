/*
 * Gives the policy its idle state and its download queue from DownloadManager.
 */
package app.download.policy

import app.appid.callback.DownloadManager
import app.download.Download

open class DownloadQueuePolicy : BaseDownloadPolicy() {

    override fun isIdle(): Boolean {
        return DownloadManager.isIdle()
    }


    override fun getDownloadQueue(): MutableList<Download> {
        return DownloadManager.getInstance().downloads
    }
}
