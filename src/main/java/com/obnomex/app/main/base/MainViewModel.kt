/*
 * Gives the main screen one place to reach app-wide state and navigation. Most properties pass
 * through LiveData held by the injected collaborators. The mode switches record an analytics event
 * and then post a navigation event with a scene-transition animation for whatever observes
 * `onNavigationEvent`. Views can be stored by string id in the registry while the ViewModel lives,
 * and the registry is emptied in `onCleared`.
 */
package com.obnomex.app.main.base

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.obnomex.app.base.NPGActivity
import com.obnomex.app.actions.AppStartup
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.intents.ConsumableEvent.DeepLinkEvent
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.managers.ViewRegistry
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.HelloMessagesRepository
import com.obnomex.app.util.Section
import java.io.File
import net.netzindianer.lr.R

class MainViewModel(
	private val appNavigator: AppEventManager,
	private val externalAboRepository: AboRepository,
	private val viewsCacheManager: ViewRegistry,
	private val trackingManager: AnalyticsTracker2,
	deepLinksManager: DeepLinksManager,
	helloMessagesRepository: HelloMessagesRepository,
	appInitPolicy: AppStartup,
) : ViewModel() {
	/**
	 * Exposes the startup policy's own LiveData instance, so observers see its events without any
	 * copy or transform.
	 */
	val onAppLoadedFromCache: LiveData<CountedEvent<Pair<String, String>>> =
		appInitPolicy.onAppLoadedFromCache

	val onNavigationEvent: LiveData<ConsumableValue<*>?> =
		appNavigator.events

	val deepLinkEvents: LiveData<DeepLinkEvent> =
		deepLinksManager.deepLinkEvent

	/**
	 * `getTutorial` is called once, when the ViewModel is built, so both tutorial streams stay
	 * fixed for its lifetime.
	 */
	val epaperTutorial: LiveData<File?> =
		helloMessagesRepository.getTutorial(Section.EPAPER)
	val onlineTutorial: LiveData<File?> =
		helloMessagesRepository.getTutorial(Section.ONLINE)

	/**
	 * A getter, so the repository is asked again on each read and no result is cached here.
	 */
	val hasActiveAbo: Boolean get() =
		externalAboRepository.hasActiveAbo()

	/**
	 * `section` is a navigation action id, not a destination id. The options come from
	 * `makeSceneTransitionAnimation` with no shared elements and are converted by
	 * `buildNavOptions` before being posted as a consumable event.
	 */
	private fun openSection(activity: Activity, @IdRes section: Int) {
		val mOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
		appNavigator.postEvent(ConsumableValue(
			value = section,
			navOptions = NPGActivity.buildNavOptions(mOptions),
		))
	}

	fun cacheView(id: String, view: View) {
		viewsCacheManager.registerView(id, view)
	}

	fun getCachedView(id: String): View? =
		viewsCacheManager.getView(id)

	/**
	 * Emptying the registry here means stored Views, which hold their context, are not kept after
	 * this ViewModel is cleared.
	 */
	override fun onCleared() {
		super.onCleared()
		viewsCacheManager.clearAll()
	}

	fun trackSection(section: Section) {
		trackingManager.updateEnvironmentEntityForSection(section)
	}

	fun removeViewFromCache(id: String) {
		viewsCacheManager.removeView(id)
	}

	fun openEpaper(activity: Activity) {
		// The mode switch is tracked before the navigation event is posted.
		trackingManager.trackAppModeSwitch(Section.EPAPER)
		openSection(activity, R.id.action_global_epaper_activity)
	}

	fun openOnline(activity: Activity) {
		trackingManager.trackAppModeSwitch(Section.ONLINE)
		openSection(activity, R.id.action_global_online_activity)
	}
}
