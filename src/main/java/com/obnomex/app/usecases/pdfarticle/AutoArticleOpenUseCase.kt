/*
 * Remembers one content item and opens it once the app reports that this item's download is
 * queued. The constructor subscribes the instance to "evIssueDirUpdate" events, and uiEvent passes
 * each DownloadStatus to checkIfOpenable. That method starts a check on the default dispatcher,
 * and open switches to the main dispatcher to hand the item to the issue action policy.
 * articleToOpen is the shared state: execute sets it and a completed open clears it, so later
 * events do nothing until execute runs again.
 */
package com.obnomex.app.usecases.pdfarticle

import com.obnomex.app.actions.IssueActionPolicy
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseActivity
import com.obnomex.p4p.tmgs.TmgsContentItem
import app.download.DownloadStatus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoArticleOpenUseCase(
    private val issueActionPolicy: IssueActionPolicy,
    private val externalScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher,
) : CoroutineUseCase<TmgsContentItem, Unit>(defaultDispatcher), EventListener {

    private var articleToOpen: TmgsContentItem? = null
    private var checkJob: Job? = null

    init {
        EventPoster.register("evIssueDirUpdate", this)
    }

    private fun checkIfOpenable(download: DownloadStatus) {
        // Events for other downloads, or events that arrive while nothing is pending, return here
        // and leave any running check alone.
        if (!(download.isQueued && download.download.id == articleToOpen?.documentId)) return
        // Only the newest status of the awaited download is checked; a check still running for an
        // older event is cancelled.
        checkJob?.cancel()
        checkJob = externalScope.launch(defaultDispatcher) {
            articleToOpen?.let { article ->
                if (download.isQueued && download.download.id == article.documentId) {
                    open()
                }
            }
        }
    }

    private fun getActivity(): P4PBaseActivity {
        return App.get().getCurrentActivity()
    }

    private suspend fun open() {
        withContext(mainDispatcher) {
            // If the current activity isn't an EpaperActivity, articleToOpen stays set, so a later
            // queued event for the same document can try again.
            if (getActivity() is EpaperActivity) {
                articleToOpen?.let { content ->
                    issueActionPolicy.openIssue(
                        getActivity(),
                        content.issue,
                        -1,
                        false,
                        getActivity(),
                        content
                    )
                    articleToOpen = null
                }
            }
        }
    }

    override fun uiEvent(s: String?, data: Any?): Boolean {
        return when (s) {
            "evIssueDirUpdate" -> {
                (data as? DownloadStatus)?.let {
                    checkIfOpenable(it)
                }
                // The event counts as handled even when data is not a DownloadStatus; all other
                // event names return false.
                true
            }

            else -> false
        }
    }

    override suspend fun execute(parameters: TmgsContentItem) {
        // Only stores the item, and a second call replaces the pending one; opening waits for a
        // matching download event.
        articleToOpen = parameters
    }
}
