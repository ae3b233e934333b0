/*
 * Opens a bought issue automatically once its download is queued. Calling the use case only stores
 * the issue id; opening is driven by "evIssueDirUpdate" events, which are matched against that id,
 * checked again on the default dispatcher and handed to IssueActionPolicy on the main dispatcher.
 */
package com.obnomex.app.usecases.issue

import com.obnomex.app.actions.IssueActionPolicy
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import app.download.DownloadStatus
import app.groups.Issue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoIssueOpenUseCase(
    private val issueActionPolicy: IssueActionPolicy,
    private val externalScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) : CoroutineUseCase<Issue, Unit>(defaultDispatcher),
    EventListener {
    /**
     * Id of the awaited issue, reset to -1 after a successful open and replaced by each later call
     * to the use case.
     */
    private var issueIdToOpen: Int = -1

    private var checkJob: Job? = null

    private val activity
        get() = App.get().currentActivity

    init {
        EventPoster.register("evIssueDirUpdate", this)
    }

    override suspend fun execute(parameters: Issue) {
        issueIdToOpen = parameters.id
    }

    private fun checkIfOpenable(dirEvent: DownloadStatus) {
        // Updates that are not queued or that belong to another download are ignored.
        if (!(dirEvent.isQueued && dirEvent.download.id == issueIdToOpen)) return
        // A newer update for the awaited issue cancels the pending check, so only the latest one is evaluated.
        checkJob?.cancel()
        checkJob = externalScope.launch(defaultDispatcher) {
            // Checked again because issueIdToOpen may have been reset or replaced before this
            // coroutine starts.
            if (dirEvent.isQueued && dirEvent.download.id == issueIdToOpen) {
                open(dirEvent.download.issue)
            }
        }
    }

    private suspend fun open(issue: Issue) {
        withContext(mainDispatcher) {
            // Outside an EpaperActivity nothing opens and the id stays set, so a later queued
            // update for the same issue can still open it.
            if (activity !is EpaperActivity) return@withContext
            issueActionPolicy.openCurrentIssue(issue, this@AutoIssueOpenUseCase)
            issueIdToOpen = -1
        }
    }

    override fun uiEvent(name: String?, data: Any?): Boolean {
        return when (name) {
            "evIssueDirUpdate" -> {
                (data as? DownloadStatus)?.let { checkIfOpenable(it) }
                true
            }
            else -> false
        }
    }
}
