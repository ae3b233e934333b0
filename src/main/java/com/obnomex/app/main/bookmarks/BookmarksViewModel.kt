/*
 * Backs the bookmarks screen for one section, read from saved state as a string key and mapped to
 * a `Section`. `aboSections` pairs that section with the current subscription, so a change to
 * either is pushed to observers. Item clicks post a navigation event to the article screen, and
 * long clicks remove the bookmark in the injected coroutine scope. The class also sets pending
 * deep links, posts loading events and enqueues one unique background sync job.
 */
package com.obnomex.app.main.bookmarks

import android.app.Application
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.obnomex.app.data.workers.LoadOnlineDataWork
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.OnlineBookmarksRepository
import com.obnomex.app.util.ListItemListener
import com.obnomex.app.util.Section
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.netzindianer.lr.R
import app.groups.ExternalAbo

class BookmarksViewModel(
	private val app: Application,
	private val appNavigator: AppEventManager,
	private val onlineBookmarksRepository: OnlineBookmarksRepository,
	private val externalScope: CoroutineScope,
	private val externalAboRepository: AboRepository,
	private val deepLinksManager: DeepLinksManager,
	savedStateHandle: SavedStateHandle,
): AndroidViewModel(app), ListItemListener {

	/**
	 * Backed by the saved state, so the section key outlives process recreation. No value is
	 * emitted until the key is set.
	 */
	private val sectionType: MutableLiveData<String> =
		savedStateHandle.getLiveData("key_section_type")

	// an unknown section value is treated as an error
	val section: LiveData<Section> =
		sectionType.map {
			// `!!` throws inside the map when the string matches neither key.
			when (it) {
				"section_epaper" -> Section.EPAPER
				"section_online" -> Section.ONLINE
				else -> null
			}!!
		}

	/**
	 * `switchMap` subscribes to `section` again on each subscription change. A pair is emitted
	 * only once both sources have a value.
	 */
	val aboSections: LiveData<Pair<ExternalAbo?, Section>> =
		externalAboRepository.currentAbo.switchMap { abo ->
			section.map { abo to it }
		}

	val bookmarks: LiveData<List<OnlineBookmark>> =
		onlineBookmarksRepository.bookmarks

	private val hasItems = MutableLiveData<Boolean>()

	/** Whether the e-paper list the fragment shows holds any bookmark. */
	fun setHasItems(value: Boolean) {
		hasItems.value = value
	}

	private val mutableLoadingState = MutableLiveData<CountedEvent<Boolean>>()
	val loadingState: LiveData<CountedEvent<Boolean>> =
		mutableLoadingState

	/**
	 * The bookmark URL goes in the bundle under `WebViewModel.KEY_URL` for the article destination
	 * to read.
	 */
	override fun onItemClicked(bookmark: OnlineBookmark) {
		val args = bundleOf(
			WebViewModel.KEY_URL to bookmark.url
		)
		appNavigator.postEvent(ConsumableValue(
			value = R.id.action_global_fragment_article,
			bundle = args,
		))
	}

	override fun onItemLongClicked(bookmark: OnlineBookmark) {
		// The removal runs in `externalScope`, not `viewModelScope`, so its lifetime follows that
		// injected scope.
		externalScope.launch {
			onlineBookmarksRepository.removeBookmark(bookmark)
		}
	}

	fun openDeepLink(section: Section) {
		deepLinksManager.setPendingDeepLink(
			Uri.parse(when (section) {
				Section.EPAPER -> app.getString(R.string.deeplink_bookmarks_epaper)
				Section.ONLINE -> app.getString(R.string.deeplink_bookmarks_online)
			}),
			DeepLinksManager.Origin.WEB,
			false,
		)
	}

	fun setLoading(loading: Boolean) {
		// `postValue` can be called from any thread. If several posts arrive before the main
		// thread runs, only the last one is delivered.
		mutableLoadingState.postValue(CountedEvent(loading))
	}

	fun enqueueOnlineDataSync() {
		val inputData = workDataOf(
			"kPlenigoId" to externalAboRepository.currentAbo.value?.userInfo?.plenigoid
		)

		val uploadWorkRequest = OneTimeWorkRequest.Builder(LoadOnlineDataWork::class.java)
			.setInputData(inputData)
			.build()

		WorkManager.getInstance(app)
			.enqueueUniqueWork("LoadOnlineDataWorkTag", ExistingWorkPolicy.KEEP, uploadWorkRequest)
	}
}
