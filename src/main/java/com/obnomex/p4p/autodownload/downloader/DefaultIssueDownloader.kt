/*
 * Fills in IssueDownloader's event hook: each evIssueDirUpdate event for the issue is mapped to a
 * Status by its isQueued, isFailed and isCompleted flags, checked in that order. The value
 * zipDir.scaleProgress(100) returns then becomes the stored progress.
 */
package com.obnomex.p4p.autodownload.downloader

import app.groups.Issue
import app.download.DownloadStatus
import app.appid.callback.ZipDownload

/**
 * Default issue downloader, driven by issue dir update events
 */
class DefaultIssueDownloader(issueId: Int, updateProgress: suspend (Issue, Int) -> Unit) : IssueDownloader(issueId, updateProgress) {

    companion object {
        private const val TAG = "DefaultIssueDownloader"
    }


    override val logTag: String = "DefaultIssueDownloader"

    override fun onIssueDirUpdate(dirEvent: DownloadStatus, zipDir: ZipDownload) {
       updateStatus(when {
                dirEvent.isQueued -> {
                    IssueDownloader.Status.SUCCESS
                }
                dirEvent.isFailed -> {
                    IssueDownloader.Status.FAILED
                }
                dirEvent.isCompleted -> {
                    IssueDownloader.Status.IN_PROGRESS
                }
                else -> {
                    IssueDownloader.Status.UNIDENTIFIED
                }
            })

        // This one-argument call only sets the stored progress; the polling loop in execute later
        // hands that value to the suspend lambda.
        updateProgress(zipDir.scaleProgress(100))
    }


}
