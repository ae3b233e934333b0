/*
 * Downloads one issue and tracks its state, status and progress. execute runs on Dispatchers.IO:
 * it looks the issue up by id, registers for evIssueDirUpdate events and asks the IssueOpener to
 * start the download. It then polls every 200 ms, reporting progress through the updateProgress
 * lambda, until checkIfFinished returns true. Meanwhile uiEvent passes each event for this issue's
 * ZipDownload to updateIssueState and to the subclass hook onIssueDirUpdate, which sets status and
 * progress.
 */
package com.obnomex.p4p.autodownload.downloader

import android.util.Log
import app.groups.Issue
import app.download.DownloadStatus
import app.appid.callback.ZipDownload
import app.issueopen.IssueOpener
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * A downloader of issues
 */
abstract class IssueDownloader(
        protected val issueId: Int,
        protected val updateProgress: suspend (Issue, Int) -> Unit
) : EventListener {

    companion object {
        private const val TAG = "IssueDownloader"
        private const val DBG = false

    }


    open val logTag = "IssueDownloader"

    enum class Status {
        UNIDENTIFIED,
        SUCCESS,
        IN_PROGRESS,
        FAILED

    }


    /**
     * Both are read from App lazily, on first use inside execute, not when the downloader is
     * constructed.
     */
    private val appState: AppContext? by lazy { App.instance().currentAppContext }
    private val issueActionPolicy: IssueOpener by lazy { App.instance().issueOpener }

    /**
     * These atomics hold values written by event callbacks and read by the polling loop in
     * execute.
     */
    private val _issueState = AtomicInteger(0)
    private val _status = AtomicReference<Status>(Status.UNIDENTIFIED)
    private val _progress = AtomicInteger(0)

    /**
     * This is set in execute once the document is found, so reading issue before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _issue: Issue
    private var isFinished = false

    val issue: Issue get() = _issue
    val issueState: Int get() = _issueState.get()
    val progress: Int get() = _progress.get()
    val status: Status get() = _status.get()


    /**
     * The download counts as finished when progress is exactly 100 with SUCCESS status, or when
     * the status is FAILED whatever the progress. Subclasses may override this.
     */
    open fun checkIfFinished(): Boolean {
        return when {
            progress == 100 && status == Status.SUCCESS -> true
            status == Status.FAILED -> true
            else -> false
        }
    }

    suspend fun execute(): Status = withContext(Dispatchers.IO) {

        log("execute | issueId: $issueId, appState: $appState")



        // A non-positive id or a missing app context fails at once, before any lookup.
        if (issueId <= 0 || appState == null) {
            return@withContext result(Status.FAILED)
        }


        val issue = appState?.pageConfig?.getDocument(issueId) ?: return@withContext result(IssueDownloader.Status.FAILED)

        _issue = issue


        if (issue.entryName != null) {
            val size = issue.download?.size
        }

        // Registering before downloadIssue means events raised as soon as the download starts
        // still reach uiEvent.
        EventPoster.register("evIssueDirUpdate", this@IssueDownloader)

        // start download
        val started = issueActionPolicy.downloadIssue(issue, this@IssueDownloader)
        if (!started) {
            return@withContext result(IssueDownloader.Status.FAILED)
        }

        App.instance().appTracker.setDownloadProperties(issueId, true, App.instance().currentTimeSeconds())

        // If events finished the download during startup, this returns without polling.
        when {
            checkIfFinished() -> {
                isFinished = true
                return@withContext result(status)
            }
        }


        delay(200)
        onCustomCheck()
        // The loop repeats until checkIfFinished is true; cancelling the coroutine also ends it at
        // a delay.
        do {
            // This two-argument call invokes the constructor's suspend lambda, not the protected
            // updateProgress(Int).
            updateProgress(issue, progress)

            if (checkIfFinished()) {
                break
            }

            delay(200)
            onCustomCheck()
        } while (true)

        isFinished = true
        result(status)
    }

    protected fun result(result: IssueDownloader.Status): IssueDownloader.Status {
        updateStatus(result)
        return result


    }


    override fun uiEvent(ev: String?, obj: Any?): Boolean {
        // Once execute has finished, events are ignored and false is returned.
        if (!isFinished && ev == "evIssueDirUpdate") {

            if (obj is DownloadStatus) {
                val dl = obj.download
                if (dl is ZipDownload) {

                    // only events for this issue
                    if (dl.id == issueId) {
                        // Issue state updated
                        updateIssueState(dl.status)

                        onIssueDirUpdate(dirEvent = obj, zipDir = dl)
                    }
                }
            }

            return true
        }

        return false
    }

    abstract fun onIssueDirUpdate(dirEvent: DownloadStatus, zipDir: ZipDownload)


    open suspend fun onCustomCheck() {}

    protected fun updateIssueState(state: Int) {
        _issueState.set(state)
        log("updateIssueState | state: $state")
    }

    protected fun updateProgress(progress: Int) {
        _progress.set(progress)
        log("updateProgress | progress: $progress")
    }

    protected fun updateStatus(newStatus: IssueDownloader.Status) {
        _status.set(newStatus)
        log("updateStatus | status: $newStatus")
    }

    protected fun log(msg: String) {
        // DBG is false, so log writes nothing.
        if (DBG) {
            Log.d(logTag, msg)
        }
    }


}
