/*
 * Tracks which e-paper issue to show for the current region, chosen day and PDF-or-HTML format,
 * and exposes it with the region list and per-format availability as LiveData. Region, date and
 * format are joined by switchMap chains that feed applyIssuesUpdate. That method picks an issue
 * for each format, publishes whether each format has one, and either selects the matching issue or
 * asks for the other format. Clicks and format changes go through use cases in viewModelScope.
 */
package com.obnomex.app.epaper.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.RequestManager
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.IssuesRepository
import com.obnomex.app.repository.IssuesViewModel
import com.obnomex.app.k0.settings.SetCurrentIssueTypeUseCase
import com.obnomex.app.k0.settings.SetCurrentRegionUseCase
import com.obnomex.app.usecases.issue.HandleIssueClickUseCase
import com.obnomex.app.util.DateUtils
import com.obnomex.app.util.DownloadStatus
import com.obnomex.app.util.EpaperViewModel
import com.obnomex.app.util.Section
import app.groups.Group
import app.groups.Issue
import kotlinx.coroutines.launch
import java.util.Date

class EpaperHomeViewModel(
    private val issuesRepository: IssuesRepository,
    private val handleIssueClickUseCase: HandleIssueClickUseCase,
    private val setCurrentRegionUseCase: SetCurrentRegionUseCase,
    private val setCurrentIssueTypeUseCase: SetCurrentIssueTypeUseCase,
    private val glide: RequestManager,
    appSettingsRepository: AppSettingsRepository,
    regionsRepository: IssuesViewModel
) : ViewModel(), EpaperViewModel {

    /**
     * Null counts as a held value, so the chain below can emit before setSelectedDate is ever
     * called.
     */
    private val selectedDate = MutableLiveData<Date?>(null)
    val selectedIssuesType: LiveData<String?> = appSettingsRepository.selectedIssuesType
    val regions: LiveData<List<Group>> = regionsRepository.groups
    val currentEpaperRegion: LiveData<Group> = regionsRepository.currentIssue
    /**
     * A new region swaps in a fresh mapping of the type, and a type change refilters that region's
     * issues by exact string match.
     */
    val issues: LiveData<List<Issue>> = currentEpaperRegion.switchMap { issue ->
        selectedIssuesType.map {
            issue.issues.filter { i -> i.type == it }
        }
    }
    val regionTitle: LiveData<String> = regionsRepository.title

    /**
     * Rebuilt on each change of region, date or type, which are packed into nested Pairs. Nothing
     * is emitted until both region and type hold a value.
     */
    private val selectedIssue = MediatorLiveData<Issue>().apply {
        addSource(
            currentEpaperRegion.switchMap { editions ->
                selectedDate.switchMap { date -> selectedIssuesType.map { Pair(editions, Pair(date, it)) } }
            }
        ) {
            applyIssuesUpdate(it.first, it.second.first, it.second.second)
        }
    }

    /**
     * Observers get a value only when it is not equal to the previous one.
     */
    val distinctIssue: LiveData<Issue> = selectedIssue.distinctUntilChanged()
    /**
     * Each read makes a new holder with an empty list, so no selection is tracked here.
     */
    override val selectedIssueIds: LiveData<List<Int>>
        get() = MutableLiveData(emptyList())

    private val pdfAvailability = MutableLiveData<Boolean>()
    val hasPdfIssue: LiveData<Boolean> = pdfAvailability

    private val htmlAvailability = MutableLiveData<Boolean>()
    val hasHtmlIssue: LiveData<Boolean> = htmlAvailability

    override val imageLoader: RequestManager
        get() = glide

    /**
     * Like selectedIssueIds, each read makes a new holder, here fixed at false.
     */
    override val deleteModeState: LiveData<Boolean>
        get() = MutableLiveData(false)

    fun onClick(region: Group, section: Section) {
        // Compared by equals, so clicking the region already shown launches nothing.
        if (region != currentEpaperRegion.value) {
            viewModelScope.launch {
                setCurrentRegionUseCase(region.id to section)
            }
        }
    }

    fun setSelectedDate(date: Date) {
        selectedDate.value = date
    }

    /**
     * For each format, an issue on the same day as date wins, otherwise the first issue of that
     * format in list order. For example, with PDF issues for Monday then Tuesday and date
     * Wednesday, Monday's is chosen.
     */
    private fun applyIssuesUpdate(region: Group, date: Date?, type: String?) {
        val pdfIssueForDate = region.issues.filter { it.hasPdf }.find { DateUtils.isSameDay(it.date, date) }
            ?: region.issues.firstOrNull { it.hasPdf }
        val htmlIssueForDate = region.issues.filter { it.hasHtml }.find { DateUtils.isSameDay(it.date, date) }
            ?: region.issues.firstOrNull { it.hasHtml }
        // True whenever the region has any issue in that format, not only one on the chosen day.
        pdfAvailability.value = pdfIssueForDate != null
        htmlAvailability.value = htmlIssueForDate != null
        // When the chosen format has no issue and the other has one, the stored type is switched. The new type
        // re-emits selectedIssuesType and this runs again. Any other type leaves the selection
        // unchanged.
        if (type == "pdf") {
            pdfIssueForDate?.let {
                selectedIssue.value = it
            } ?: htmlIssueForDate?.let { switchToHtml() }
        } else if (type == "html") {
            htmlIssueForDate?.let {
                selectedIssue.value = it
            } ?: pdfIssueForDate?.let { switchToPdf() }
        }
    }


    fun switchToHtml() {
        viewModelScope.launch {
            setCurrentIssueTypeUseCase("html")
        }
    }

    fun switchToPdf() {
        viewModelScope.launch {
            setCurrentIssueTypeUseCase("pdf")
        }
    }

    /**
     * Launched in viewModelScope, so the work is cancelled when the ViewModel is cleared.
     */
    override fun selectEdition(issue: Issue) {
        viewModelScope.launch {
            handleIssueClickUseCase.invoke(issue)
        }
    }

    override fun getEditionPages(issue: Issue): LiveData<DownloadStatus> = issuesRepository.getStateFor(issue)
}
