/*
 * Builds the LiveData chain behind issue selection. Repository groups are filtered, and ids read
 * from preferenceStorage pick one group through switchMap, so each new id swaps in a fresh lookup.
 * Title and subtitle strings come from maps reloaded whenever app parameters change. The init
 * block observes issueTitle forever, which keeps displayIssue and titleMap active without any UI
 * observer.
 */
package com.obnomex.app.repository

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import app.groups.Group
import com.obnomex.app.config.AppConfig
import com.obnomex.app.k0.settings.ParseRegionMappingUseCase
import com.obnomex.app.k0.settings.RegionsMappingUseCase
import com.obnomex.app.k0.settings.WeeklyMappingUseCase
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.preferences.DataStorePreferenceStorage
import kotlinx.coroutines.CoroutineDispatcher

class IssuesViewModel(
    private val issuesRepository: IssuesRepository,
    internal val parseSollazoCodesUseCase: WeeklyMappingUseCase,
    internal val parseRegionUrlsUseCase: RegionsMappingUseCase,
    internal val onlineRegionsUseCase: ParseRegionMappingUseCase,
    private val defaultDispatcher: CoroutineDispatcher,
    preferenceStorage: AppSettingsService,
    appSettingsRepository: AppSettingsRepository
) {
    /**
     * Requires preferenceStorage to be a DataStorePreferenceStorage, or the cast throws during
     * construction.
     */
    val selectedIndex =
        (preferenceStorage as DataStorePreferenceStorage).observeSavedRegionId().asLiveData(defaultDispatcher)
    val selectedPage =
        (preferenceStorage as DataStorePreferenceStorage).onlineRegionFlow.asLiveData(defaultDispatcher)

    // Groups that have documents, without the fake online group.
    val groups: LiveData<List<Group>> = Transformations.map(issuesRepository.groups, AvailableIssuesFilter())

    // Aim of this observer is to select issue from available issues (by id)
    val currentIssue: LiveData<Group> = Transformations.switchMap(
        selectedIndex,
        IssueIndexToIssuesMapper(this)
    )
    /**
     * The flag is read once, at construction: online mode picks by selectedPage among
     * parameterGroups, otherwise displayIssue is currentIssue.
     */
    val displayIssue = if (AppConfig.isOnlineEnabled) {
        Transformations.switchMap(selectedPage, PageIndexToIssuesMapper(this))
    } else {
        currentIssue
    }

    /**
     * A null parameters value throws at it!!, and each new value swaps in a new liveData block.
     */
    val parameterGroups = Transformations.switchMap(appSettingsRepository.parameters) {
        liveData {
            fetchOnlineRegions(this, this@IssuesViewModel, it!!)
        }
    }
    private val titleMap = Transformations.switchMap(appSettingsRepository.parameters) {
        liveData {
            fetchRegionsUrls(this, this@IssuesViewModel, it!!)
        }
    }
    val issueTitle = Transformations.switchMap(displayIssue) {
        Transformations.map(titleMap, IssueTitleMapper(it))
    }
    private val subtitleMap = Transformations.switchMap(appSettingsRepository.parameters) {
        liveData {
            fetchWeeklyRegions(this, this@IssuesViewModel, it!!)
        }
    }

    /**
     * Uses currentIssue, not displayIssue, and drops repeats: two groups in a row with the same
     * subtitle emit once.
     */
    val title = Transformations
        .switchMap(currentIssue) {
            Transformations.map(subtitleMap, IssueSubtitleMapper(it))
        }
        .distinctUntilChanged()

    private object NoOpStringHandler : (String) -> Unit {
        override fun invoke(value: String) = Unit
    }

    /**
     * Must stay after the property initializers: observing starts the chain, which reads
     * parameterGroups through PageIndexToIssuesMapper.
     */
    init {
        issueTitle.observeForever(NoOpStringHandler::invoke)
    }

    /**
     * Looks up the group's id in the map; a missing id yields an empty string instead of null.
     */
    class IssueTitleMapper(val group: Group) : Function<Map<Int, String>, String> {
        override fun apply(input: Map<Int, String>) = input[group.id] ?: ""
    }

    class IssueSubtitleMapper(val group: Group) : Function<Map<Int, String>, String> {
        override fun apply(input: Map<Int, String>) = input[group.id] ?: ""
    }
}
