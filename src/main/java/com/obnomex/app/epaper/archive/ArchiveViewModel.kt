/*
 * Gives the archive screen issue lists, settings and delete-mode state as LiveData taken straight
 * from the repositories and the delete-mode manager. A tap on an issue toggles its selection in
 * delete mode and otherwise goes to the click use case in a coroutine. Switching between pdf and
 * html issues updates the stored type through a use case and drops the current selection. Setting
 * changes are passed on to the settings repository.
 */
package com.obnomex.app.epaper.archive

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.RequestManager
import com.obnomex.app.managers.DeleteModeManager
import com.obnomex.app.k0.settings.SetCurrentIssueTypeUseCase
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.IssuesRepository
import com.obnomex.app.usecases.issue.HandleIssueClickUseCase
import com.obnomex.app.util.EpaperViewModel
import app.groups.Issue
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class ArchiveViewModel @Inject constructor(
    private val deleteModeManager: DeleteModeManager,
    private val issuesRepository: IssuesRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val handleIssueClickUseCase: HandleIssueClickUseCase,
    private val setCurrentIssueTypeUseCase: SetCurrentIssueTypeUseCase,
    private val glide: RequestManager
) : ViewModel(), EpaperViewModel {

    /**
     * This object and deleteModeState are the same delete-mode LiveData, so the screen and the
     * EpaperViewModel contract always agree.
     */
    val deleteMode: LiveData<Boolean> = deleteModeManager.getDeleteModeLive()
    val selectedIssues: LiveData<List<Int>> = deleteModeManager.getSelectedIdsLive()
    /**
     * The selected issue ids are exposed under the selectedIssueIds name that EpaperViewModel
     * requires.
     */
    override val selectedIssueIds get() = selectedIssues
    val issuesType: LiveData<String?> = appSettingsRepository.selectedIssuesType
    val downloadedIssues: LiveData<List<Issue>> = issuesRepository.downloadedIssues

    val autoDeleteEnabled: LiveData<Boolean> = appSettingsRepository.autoDeleteEnabled
    val autoDownloadEnabled: LiveData<Boolean> = appSettingsRepository.autoDownloadEnabled

    override val imageLoader: RequestManager get() = glide

    override val deleteModeState: LiveData<Boolean> get() = deleteMode


    override fun selectEdition(issue: Issue) {
        // Comparing with true makes a LiveData that has no value yet count as not in delete mode.
        if (deleteMode.value == true) {
            deleteModeManager.toggleIssue(issue)
        } else {
            viewModelScope.launch {
                handleIssueClickUseCase(issue)
            }
        }
    }

    override fun getEditionPages(issue: Issue) = issuesRepository.getStateFor(issue)

    private fun setIssuesType(type: String) {
        viewModelScope.launch {
            setCurrentIssueTypeUseCase(type)
        }
        // The selection is cleared at once, possibly before the launched type change has finished.
        deleteModeManager.clearSelection()
    }

    fun showPdfIssues() {
        setIssuesType("pdf")
    }

    fun showHtmlIssues() {
        setIssuesType("html")
    }

    fun clearDeleteMode() {
        deleteModeManager.clearSelection()
    }

    fun enableDeleteMode() {
        deleteModeManager.setDeleteMode(true)
    }

    fun selectAll(){
        deleteModeManager.removeAll()
    }

    fun deselectAll(){
        deleteModeManager.removeSelected()
    }

    fun setAutoDeleteEnabled(value: Boolean) {
        appSettingsRepository.setAutoDeleteEnabled(value)
    }

    fun setAutoDownloadEnabled(value: Boolean) {
        appSettingsRepository.setAutoDownloadEnabled(value)
    }
}
