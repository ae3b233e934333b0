/*
 * Downloads a set of issues as a background coroutine job while keeping a progress notification up
 * to date. Issue ids from the input data are resolved through the current page config and kept
 * only if the user has access and, when their download status is 3, they have a path. They are
 * then sorted newest first and downloaded one at a time. Each downloader reports progress into a
 * shared per-issue map, which is summed into a single throttled notification. A final notification
 * splits the issues by their status after the run.
 */
package com.obnomex.p4p.autodownload

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.attrs.ResourceUtils
import com.obnomex.p4p.autodownload.downloader.DefaultIssueDownloader
import com.obnomex.p4p.autodownload.downloader.IssueDownloader
import com.obnomex.p4p.autodownload.downloader.PageByPageIssueDownloader
import com.obnomex.p4p.core.App
import app.groups.Issue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

class AutoDownloadWorker(appContext: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(appContext, workerParameters) {

    companion object

    private val notificationFactory by lazy { App.get().downloadPolicy }
    private val downloadCenter by lazy { App.get().accessManager }

    /**
     * Maps issue id to that issue's progress (0 to 100); its values are summed to fill the single
     * overall progress bar.
     */
    private val issueProgressMap = ConcurrentHashMap<Int, Int>()

    /**
     * -1 means no started progress has been shown yet, so the first update is never throttled.
     */
    private var lastProgressUpdateTime: Long = -1

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        val appState = App.get().currentAppContext ?: return@withContext Result.failure()
        "doWork (appState:$appState)".log()

        val issueIds = inputData.getIntArray("kIssueIdsArray") ?: return@withContext Result.failure()
        "doWork | issueIds:${issueIds.contentToString()}".log()

        val pdfPlaces =
            App.get().currentAppContext?.pageConfig ?: return@withContext Result.failure()
        "doWork (pdfPlaces:$pdfPlaces)".log()

        val issues =
            issueIds.asList().mapNotNull { pdfPlaces.getDocument(it) }.filter { downloadCenter.hasDocAccess(it) }
                .filter { doc ->
                    // skip finished issues that have no pdf path
                    !doc.isDownloadStatusActive() || doc.path != null
                }.sortedByDescending { it.date }

        "doWork | filtered issues:${issues.size}".log()

        // An empty list ends the job before any notification is posted.
        if (issues.isEmpty()) return@withContext Result.success()

        updateNotification(notificationFactory.createAutoDownloadInitNotification())
        delay(800)

        // Every issue starts at 0 before downloading, so the bar's maximum is fixed from the
        // start; for example, 3 issues give a maximum of 300.
        for (entry in issues) {
            issueProgressMap[entry.id] = 0
        }

        for (issue in issues) {
            // Issues with hasPpd use the page-by-page downloader and the rest use the default one.
            // Both report progress through the same callback.
            val downloader = if (issue.hasPpd) {
                PageByPageIssueDownloader(issue.id) { issue, progress ->
                    updateIssueProgress(issue, progress)
                }
            } else {
                DefaultIssueDownloader(issue.id) { issue, progress ->
                    updateIssueProgress(issue, progress)
                }
            }
            val result = downloader.execute()
            // A failed issue is forced to 100 so that the summed progress can still reach the
            // maximum and the finishing update is not throttled away.
            if (result == IssueDownloader.Status.FAILED) {
                updateIssueProgress(issue, 100)
            }
            "doWork | download ${issue.id} | result: $result".log()
        }

        delay(1000)

        // Statuses are read again after the downloads. Any issue whose status is not 3 goes into
        // the failed list.
        val active = issues.filter { it.isDownloadStatusActive() }
        val failed = issues.filter { !active.contains(it) }
        val finalNotification = notificationFactory.createAutoDownloadFinishedNotification(
            active, failed
        )
        // Id 1 becomes notification code 2, so the progress notification (code 1) is cancelled and
        // the result is posted without foreground promotion.
        updateNotification(finalNotification, 1, false)

        return@withContext Result.success()
    }

    private fun Issue.isDownloadStatusActive(): Boolean {
        return this.download?.status == 3
    }

    private suspend fun updateIssueProgress(doc: Issue, progress: Int) {
        issueProgressMap[doc.id] = progress

        val notification = notificationFactory.createAutoDownloadProgressNotification(doc)
        updateProgress(notification)
    }

    private suspend fun updateNotification(
        builder: NotificationCompat.Builder, id: Int = 0, foreground: Boolean = true
    ) {
        val notification = builder.build()

        // The default id 0 maps to code 1, which is shared by the init and progress notifications,
        // so they replace each other.
        val code = id + 1
        if (code != 1) {
            // clean previously shown notification
            ResourceUtils.getNotificationManager().cancel(1)
        }

        ResourceUtils.getNotificationManager().notify(code, notification)
        if (foreground) {
            // A failure to promote the worker to foreground is only printed. The notification has
            // already been posted either way.
            try {
                setForeground(ForegroundInfo(code, notification))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun updateProgress(builder: NotificationCompat.Builder) {
        val count = issueProgressMap.size

        val max = count * 100
        var cur = 0
        for (v in issueProgressMap.values) {
            cur += v
        }

        val isFinished = cur == max

        val now = System.currentTimeMillis()
        // Updates are skipped if the last one was under 1200 ms ago, unless the sum equals the
        // maximum. For example, two issues at 100 and 40 give 140 of 200, which can be skipped,
        // while 200 of 200 always shows.
        if (lastProgressUpdateTime >= 0 && now - lastProgressUpdateTime < 1200 && !isFinished) {
            return
        }

        builder.setProgress(max, cur, false)
        updateNotification(builder, 0, true)

        if (cur > 0) {
            // we don't track progress time while progress is not started yet
            lastProgressUpdateTime = System.currentTimeMillis()
        }
    }

    private fun String.log() {
        Timber.tag("AutoDownloadWorker").d(this)
    }
}
