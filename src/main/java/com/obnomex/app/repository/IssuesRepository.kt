/*
 * Keeps LiveData views of the app's document groups, issues and per-issue download states, filled
 * from the current app context. Construction and the registered events start reloads on the
 * external scope, and each reload cancels the one before it. A reload posts groups and issues, and
 * can also recompute the state of every tracked issue. getStateFor creates one state LiveData per
 * issue id and caches it, so later updates reach observers that already exist. downloadedIssues is
 * recomputed whenever the issue list or the selected issue type changes.
 */
package com.obnomex.app.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import com.obnomex.app.util.DownloadStatus
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.download.DownloadStatus as IssueDownloadStatus
import app.groups.Group
import app.groups.Issue

class IssuesRepository(
    private val appSettingsRepository: AppSettingsRepository,
    private val externalScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher,
) : EventListener {

    companion object {
        private const val TAG = "IssuesRepository"
        private const val DBG: Boolean = false
    }

    private var pdfReloadJob: Job? = null

    private val pdfMutex = Mutex()

    private val _groups = MutableLiveData<List<Group>>()
    val groups: LiveData<List<Group>> get() = _groups

    private val _issues = MutableLiveData<List<Issue>>()
    val issues: LiveData<List<Issue>> get() = _issues

    /**
     * Two nested switchMaps, so a new issue list or a new selected type each start a fresh
     * liveData block that filters on the IO dispatcher.
     */
    val downloadedIssues: LiveData<List<Issue>> = _issues.switchMap {
        appSettingsRepository.selectedIssuesType.switchMap { pid ->
            liveData {
                emit(filterDownloaded(pid, it))
            }
        }
    }

    private val stateMutex = Mutex()

    /**
     * Guarded with synchronized because getStateFor reads it without the mutex; entries are never
     * removed.
     */
    private val issuesStateMap: HashMap<Int, MutableLiveData<DownloadStatus>> = hashMapOf()

    init {
        externalScope.launch {
            tryToReloadPdfPlaces(true)
        }

        EventPoster.register("evAppInitDone", this)
        EventPoster.register("evDocAccessUpdated", this)
        EventPoster.register("evIssueDirUpdate", this)
        EventPoster.register("evAboProductSkuLoadingDone", this)
    }

    /**
     * A null issue or one without doc access gives NO_ACCESS before any download is read, and an
     * issue with no download record is DOWNLOADABLE. Status 3 becomes UPDATE_AVAILABLE when a PDF
     * update exists, otherwise DOWNLOADED.
     */
    private fun determineState(issue: Issue?): DownloadStatus {
        if (issue == null) return DownloadStatus.NO_ACCESS

        if (!App.instance().accessManager.hasDocAccess(issue)) return DownloadStatus.NO_ACCESS

        val issueDl = issue.getDownload() ?: return DownloadStatus.DOWNLOADABLE

        return when (issueDl.getStatus()) {
            0 -> DownloadStatus.DOWNLOADABLE
            1 -> DownloadStatus.DOWNLOADING
            2 -> DownloadStatus.DOWNLOAD_QUEUED
            3 -> if (issue.getPdfUpdate() != null) {
                DownloadStatus.UPDATE_AVAILABLE
            } else {
                DownloadStatus.DOWNLOADED
            }
            4 -> DownloadStatus.PARTIAL_DOWNLOADED
            else -> DownloadStatus.UNDEFINED
        }
    }

    private suspend fun reloadPdfPlaces(updateState: Boolean) {
        withContext(defaultDispatcher) {
            val appState = App.instance()?.currentAppContext
            this@IssuesRepository.log("reloadPdfPlaces(updateState:${updateState}) | appState: $appState")
            // With no app context nothing is posted, so observers keep their previous groups and
            // issues.
            if(appState === null) return@withContext
            val pdfPlacesUpdated = appState.settings?.pdfPlacesUpdated

            this@IssuesRepository.log("reloadPdfPlaces | AppState(isUpToDate: ${appState.allUpToDate()}, timestamp: ${appState.createdAt}, pdfPlacesModified: ${pdfPlacesUpdated})")
            val pdfPlaces = appState.pageConfig ?: return@withContext

            // Both posts happen under the mutex, so concurrent reloads cannot interleave a group
            // list from one with an issue list from another.
            pdfMutex.withLock {
                _groups.postValue(pdfPlaces.groups)
                _issues.postValue(pdfPlaces.allDocuments)
            }

            if(!updateState) return@withContext

            // Only issues that already have a state LiveData get a new value, because updateState
            // skips ids missing from the map.
            for(issue in pdfPlaces.allDocuments) {
                updateState(issue)
            }
        }
    }

    private fun tryToReloadPdfPlaces(updateState: Boolean) {
        // Rapid events collapse into the latest reload, since the cancelled job stops at its next
        // suspension point, such as withContext or the lock.
        pdfReloadJob?.cancel()
        pdfReloadJob = externalScope.launch {
            reloadPdfPlaces(updateState)
        }
    }

    /**
     * Keeps issues whose type equals pid, that the user can access and whose download status is 1,
     * 2 or 3, newest date first. A null pid matches only issues with a null type, and an empty
     * list gives an empty result.
     */
    private suspend fun filterDownloaded(pid: String?, list: List<Issue>): List<Issue> {
        return withContext(ioDispatcher) {
            list
                .filter { it.type == pid }
                .filter { App.instance().accessManager.hasDocAccess(it) }
                // status 3, 1 or 2: downloaded, downloading or queued
                .filter { it.download?.status == 3 || it.download?.status == 1 || it.download?.status == 2 }
                .sortedByDescending { it.date }
        }
    }

    private suspend fun updateState(issue: Issue) {
        withContext(defaultDispatcher) {
            stateMutex.withLock {
                // Only looks up the entry and never creates one, so issues nobody requested
                // through getStateFor are not tracked.
                synchronized(issuesStateMap) { issuesStateMap[issue.id] }?.postValue(determineState(issue))
            }
        }
    }

    fun getStateFor(issue: Issue): MutableLiveData<DownloadStatus> {
        // The same instance comes back for the same id. The launched update fills it
        // asynchronously, so its value may still be unset when it is returned.
        val state = synchronized(issuesStateMap) { issuesStateMap.getOrPut(issue.id) { MutableLiveData() } }
        externalScope.launch {
            updateState(issue)
        }
        return state
    }

    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        var handled = false
        when (eventName) {
            "evAppInitDone", "evDocAccessUpdated", "evAboProductSkuLoadingDone" -> {
                handled = true
                externalScope.launch {
                    tryToReloadPdfPlaces(true)
                }
            }
            "evIssueDirUpdate" -> {
                handled = true
                externalScope.launch {
                    // If data is not an IssueDownloadStatus or has no issue, the single-issue
                    // update is skipped, but the reload without a full state refresh still runs.
                    var downloadStatus: IssueDownloadStatus? = data as? IssueDownloadStatus
                    val issue: Issue? = downloadStatus?.getDownload()?.getIssue()
                    if (issue != null) {
                        updateState(issue)
                    }
                    tryToReloadPdfPlaces(false)
                }
            }
        }

        this.log("uiEvent(eventName: $eventName, data: $data)")
        // Events other than the four registered ones return false, and every event is logged.
        return handled
    }

    private fun log(msg: String) {
        if(DBG) Log.d(TAG, msg)
    }
}
