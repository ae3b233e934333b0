/*
 * Turns a click on an issue into an action chosen by the issue's current download status. execute
 * takes one snapshot of the repository state for the issue. It then switches to the main
 * dispatcher to either arm auto-open and start a download, call buy, or open the downloaded issue.
 * Any other status does nothing, and the policy receives this use case as its second argument.
 */
package com.obnomex.app.usecases.issue

import app.groups.Issue
import com.obnomex.app.actions.IssueActionPolicy
import com.obnomex.app.repository.IssuesRepository
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.util.DownloadStatus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class HandleIssueClickUseCase(
    internal val issueActionPolicy: IssueActionPolicy,
    private val issuesRepository: IssuesRepository,
    private val autoIssueOpenUseCase: AutoIssueOpenUseCase,
    defaultDispatcher: CoroutineDispatcher,
    private val mainDispatcher: CoroutineDispatcher
) : CoroutineUseCase<Issue, Unit>(defaultDispatcher) {
    override suspend fun execute(parameters: Issue) {
        // Reading value takes the state once, so a status change during this call does not alter
        // the branch already chosen.
        val issueState = issuesRepository.getStateFor(parameters).value
        when (issueState) {
            DownloadStatus.DOWNLOADABLE,
            DownloadStatus.PARTIAL_DOWNLOADED,
            DownloadStatus.UPDATE_AVAILABLE ->
                withContext(mainDispatcher) {
                    // Runs before downloadIssue, so the auto-open use case already has the issue
                    // when the policy starts the download.
                    autoIssueOpenUseCase.invoke(parameters)
                    issueActionPolicy.downloadIssue(parameters, this@HandleIssueClickUseCase)
                }

            DownloadStatus.NO_ACCESS -> withContext(mainDispatcher) {
                buy(parameters)
            }

            DownloadStatus.DOWNLOADED -> withContext(mainDispatcher) {
                issueActionPolicy.openCurrentIssue(parameters, this@HandleIssueClickUseCase)
            }

            else -> {

            }

        }
    }
}
