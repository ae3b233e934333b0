/*
 * Decides the first screen at startup and runs the startup work that has to happen before it. A
 * nested switchMap chain combines four sources: the app context, the stored section preference,
 * the onboarding flag and the consent flag. For each combination it calls onAppInitDone, which
 * returns an InitDirection. onAppInitDoneEvent turns that direction into a one-time navigation
 * event, and null when there is nothing to navigate to. The EventPoster handler uiEvent supplies
 * appState and consentLoaded, and reruns TMGS and cloud initialization when access or user
 * identity changes.
 */
package com.obnomex.app.managers

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.obnomex.app.actions.AppStartup
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.base.NPGActivity
import com.obnomex.app.bookmarks.ArticleCallback
import com.obnomex.app.data.workers.LoadOnlineDataWork
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.util.Section
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.AppContext
import com.obnomex.p4p.policies.network.NetworkPolicy
import com.obnomex.p4p.tmgs.TmgsManager

import app.appid.AppIdManager
import app.cloud.CloudManager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.netzindianer.lr.R

class AppStartupManager(
    private val applicationContext: Context,
    private val appInitPolicy: AppStartup,
    private val accessPolicy: SubscriptionAccess,
    private val userIdPolicy: AppIdManager,
    private val networkPolicy: NetworkPolicy,
    private val tmgsAppCallback: ArticleCallback,
    private val externalScope: CoroutineScope,
    private val externalAboRepository: AboRepository,
    private val deepLinksManager: DeepLinksManager,
    private val defaultDispatcher: CoroutineDispatcher,
    preferenceStorage: AppSettingsService
) : EventListener {
    /**
     * The possible first destinations; CONSENT becomes a plain value event instead of a navigation
     * action id.
     */
    enum class InitDirection {
        ON_BOARDING, EPAPER, ONLINE, CONSENT
    }

    /**
     * Null until an app context is known, either at construction or through "evAppInitDone".
     */
    private val appState = MutableLiveData<AppContext?>(null)
    /**
     * Starts false and only uiEvent sets it to true; while it is false, every decision that
     * reaches the consent check returns CONSENT.
     */
    private val consentLoaded = MutableLiveData(false)

    val onAppInitDoneEvent: LiveData<ConsumableEvent.ConsumableValue<*>?>
    private val userSelectedSection = preferenceStorage.observeSection().asLiveData()
    private val onBoardingShown = preferenceStorage.observeOnBoardingShown().asLiveData()

    /**
     * A change in any of the four sources rebuilds the inner liveData block with the latest
     * values. Because switchMap waits for its source to hold a value, nothing is emitted until
     * both preference flows have produced their first value.
     */
    private val initDirection = appState
        .switchMap { appState ->
            userSelectedSection.switchMap { section ->
                onBoardingShown.switchMap { onBoarding ->
                    consentLoaded.switchMap { consent ->
                        liveData {
                            emit(onAppInitDone(appState, section, onBoarding, consent))
                        }
                    }
                }
            }
        }

    /**
     * Init blocks and property initializers run top to bottom, so initDirection is already built
     * when this block reads it.
     */
    init {
        // distinctUntilChanged drops repeated equal directions, so re-evaluations caused by
        // unrelated input changes do not emit the same navigation twice.
        onAppInitDoneEvent = initDirection
            .distinctUntilChanged()
            .map { direction: InitDirection? ->
                getEventForDirection(direction)
            }
    }

    init {
        // Seeds appState when an app context already exists, so the decision does not have to wait
        // for "evAppInitDone".
        App.get()?.getCurrentAppContext()?.let {
            appState.value = it
        }

        // These six names are the same set that uiEvent accepts.
        EventPoster.register("evAppInitDone", this)
        EventPoster.register("evDocAccessUpdated", this)
        EventPoster.register("evUserIdEstablished", this)
        EventPoster.register("evUserIdChanged", this)
        EventPoster.register("evSsoStateChanged", this)
        EventPoster.register("evConsentChanged", this)
    }

    private fun getActivityEvent(actionId: Int): ConsumableEvent.ConsumableValue<Int> =
        ConsumableEvent.ConsumableValue(
            actionId,
            navOptions = NPGActivity.buildNavOptions(null)
        )

    /**
     * A null direction, including the early exit in onAppInitDone, yields a null event.
     */
    private fun getEventForDirection(direction: InitDirection?): ConsumableEvent.ConsumableValue<*>? {
        return when (direction) {
            InitDirection.EPAPER -> getActivityEvent(R.id.action_global_epaper_activity)
            InitDirection.ONLINE -> getActivityEvent(R.id.action_global_online_activity)
            InitDirection.ON_BOARDING -> getActivityEvent(R.id.action_global_on_boarding_activity)
            InitDirection.CONSENT -> ConsumableEvent.ConsumableValue(InitDirection.CONSENT)

            else -> null
        }
    }

    private suspend fun initCloud() {
        withContext(defaultDispatcher) {
            // Refreshes only when a context and a user id exist, and either the user is
            // established or CloudManager is not ready yet.
            if (App.get().getCurrentAppContext() != null && userIdPolicy.userId != null
                && (userIdPolicy.isUserEstablished() || !CloudManager.isReady())
            ) {
                CloudManager.refresh()
            }
        }
    }

    private suspend fun initTMGS() {
        withContext(defaultDispatcher) {
            // The TmgsManager.get() == null check stops a second init once TMGS exists.
            if (App.get().getCurrentAppContext() != null && userIdPolicy.userId != null
                && accessPolicy.accessModel != null && TmgsManager.get() == null
            ) {
                TmgsManager.init(tmgsAppCallback)
            }
        }
    }

    private fun initOnlineContent() {
        val plenigoId = externalAboRepository.currentAbo.value?.userInfo?.plenigoid
        val myData: Data = Data.Builder().put("kPlenigoId", plenigoId).build()
        val updateDataWork =
            OneTimeWorkRequestBuilder<LoadOnlineDataWork>().setInputData(myData).build()
        // With KEEP, a new request is dropped while work under this unique name is still pending
        // or running.
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork("LoadOnlineDataWorkTag", ExistingWorkPolicy.KEEP, updateDataWork)
    }

    private fun log(msg: String) {
        if (AppStartupManager.DBG) Log.d("AppStartupManager", msg)
    }

    // Runs the startup steps and picks the first screen; null means no navigation event.
    private suspend fun onAppInitDone(
        appContext: AppContext?,
        section: Section?,
        onBoardingShown: Boolean,
        consentLoaded: Boolean
    ): InitDirection? = withContext(defaultDispatcher) {
        val isFastInit = appInitPolicy.isFastInit()
        val isForcedUpdate = appInitPolicy.isForcedUpdate
        val hasActiveNetwork = networkPolicy.hasActiveNetwork()
        val hasState = appContext?.settings != null
        log("onAppInitDone | isFastInit: $isFastInit | isForcedUpdate: $isForcedUpdate | hasActiveNetwork: $hasActiveNetwork | hasState: $hasState")

        // This returns null unless state exists and there is no forced update. Example: hasState
        // false gives (x || true) && (y || true) = true, so null. With hasState true, it continues
        // when isFastInit is false, or when isFastInit is true and there is no active network.
        if (isForcedUpdate || ((isFastInit || !hasState) && (hasActiveNetwork || !hasState))) {
            return@withContext null
        }

        initTMGS()
        initCloud()
        initOnlineContent()
        // The deep link is read only after the startup work, and it is consulted only when consent
        // is loaded and onboarding has been shown.
        val deepLinkUri =
            deepLinksManager.deepLinkEvent.value?.deepLink

        // Priority order: consent first, then onboarding, then deep link, then the saved section.
        if (!consentLoaded) return@withContext InitDirection.CONSENT
        if (!onBoardingShown) return@withContext InitDirection.ON_BOARDING

        if (deepLinkUri == null) {
            // Any section other than ONLINE, including null, leads to EPAPER.
            return@withContext if (section == Section.ONLINE) InitDirection.ONLINE else InitDirection.EPAPER
        }

        // Only the host is matched: "online" gives ONLINE, "onboarding" gives ON_BOARDING, and any
        // other host gives EPAPER.
        val direction = when (deepLinkUri.host) {
            "online" -> InitDirection.ONLINE
            "onboarding" -> InitDirection.ON_BOARDING
            else -> InitDirection.EPAPER
        }

        return@withContext direction
    }

    companion object {
        private const val DBG = false
    }

    override fun uiEvent(pEvent: String?, pData: Any?): Boolean {
        val supportedEvents = setOf(
            "evAppInitDone",
            "evDocAccessUpdated",
            "evSsoStateChanged",
            "evConsentChanged",
            "evUserIdChanged",
            "evUserIdEstablished"
        )
        // Unsupported events return false; every handled event returns true.
        if (pEvent !in supportedEvents) return false
        when (pEvent) {
            "evAppInitDone" -> {
                // A payload that is not an AppContext posts null, which resets appState and
                // re-runs the decision chain.
                appState.postValue(pData as? AppContext)
            }

            "evDocAccessUpdated",
            "evSsoStateChanged",
            "evUserIdChanged",
            "evUserIdEstablished" -> {
                // Runs in externalScope so the handler returns at once; TMGS is initialized before
                // the cloud refresh.
                externalScope.launch {
                    initTMGS()
                    initCloud()
                }
            }

            "evConsentChanged" -> consentLoaded.value = true
        }

        return true
    }
}
