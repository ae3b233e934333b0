/*
 * Backs the onboarding screens. It exposes repository LiveData for the selected section, regions,
 * push topics and subscription, and turns user actions into use-case writes or into navigation
 * events posted on AppEventManager. Screens observe onNavigationEvent to navigate, so the
 * navigation methods here only post a ConsumableEvent carrying an action id, plus a bundle for web
 * pages. Push topic state is read and changed through PushManager via the SubscriptionListener
 * methods. finishOnBoarding marks onboarding as shown and then routes to the activity for the
 * stored section.
 */
package com.obnomex.app.main.onboarding.viewmodel

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.groups.Group
import com.obnomex.app.base.NPGActivity
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.k0.settings.SetCurrentAppSectionUseCase
import com.obnomex.app.k0.settings.SetCurrentRegionUseCase
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.PushManager
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.IssuesViewModel
import com.obnomex.app.util.Section
import com.obnomex.app.util.SubscriptionListener
import com.obnomex.app.util.isAfterOrEqual
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import net.netzindianer.lr.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OnBoardingViewModel internal constructor(
    private val cleverPushManager: PushManager,
    private val appNavigator: AppEventManager,
    private val setCurrentRegionUseCase: SetCurrentRegionUseCase,
    private val setCurrentAppSectionUseCase: SetCurrentAppSectionUseCase,
    private val preferenceStorage: AppSettingsService,
    private val externalAboRepository: AboRepository,
    private val trackingManager: AnalyticsTracker2,
    private val ioDispatcher: CoroutineDispatcher,
    regionsRepository: IssuesViewModel,
    appSettingsRepository: AppSettingsRepository,
) : androidx.lifecycle.ViewModel(),
    SubscriptionListener {

    val selectedSection = appSettingsRepository.userSelectedSection
    val regions = regionsRepository.groups
    /**
     * Re-subscribes whenever selectedIndex changes and emits the region whose id equals that
     * value, or null when the list holds no such region. It also re-emits when the regions list
     * itself changes.
     */
    val currentSelectedRegion = Transformations.switchMap(regionsRepository.selectedIndex) { selectedIndex ->
        return@switchMap regions
            .map { regions ->
                regions.find { region -> region.id == selectedIndex }
            }
    }
    val pushTopics = cleverPushManager.topicsData
    val currentAbo = externalAboRepository.currentAbo

    val onNavigationEvent = appNavigator.events
    /**
     * Starts at false and is written only by setHasActiveAbo. hasActiveAboLive forwards only
     * values that differ from the previous one.
     */
    private val hasActiveAboSource = MutableLiveData<Boolean>(false)

    val hasActiveAboLive = hasActiveAboSource.distinctUntilChanged()

    /**
     * Asks the repository on every read, independently of hasActiveAboSource.
     */
    val hasActiveAbo: Boolean
        get() = externalAboRepository.hasActiveAbo()

    fun onLoginClicked() {
        navigateToWebView(
            "loginUrl"
        )
    }

    fun onRegisterClicked() {
        navigateToWebView(
            "registerUrl"
        )
    }

    /**
     * The string goes into the bundle under WebViewModel.KEY_URL and is sent with the login action
     * id, and the receiving screen reads it from there.
     */
    private fun navigateToWebView(url: String) {
        val bundle = bundleOf(WebViewModel.KEY_URL to url)
        appNavigator.postEvent(
            event = ConsumableEvent.ConsumableValue(
                bundle = bundle,
                value = R.id.action_to_fragment_login,
            )
        )
    }

    /**
     * Users with an active subscription go to settings with the action that pops back to the
     * welcome screen. All others use the plain settings action.
     */
    fun navigateAfterAboCheck() {
        val hasAbo = externalAboRepository.hasActiveAbo()
        if (hasAbo) {
            appNavigator.postEvent(
                event = ConsumableEvent.ConsumableValue(
                    value = R.id.action_to_fragment_settings_popUpTo_welcome)
            )
            return
        }

        appNavigator.postEvent(
            event = ConsumableEvent.ConsumableValue(
                value = R.id.action_to_fragment_settings)
        )
    }

    /**
     * The write runs in viewModelScope, so it is cancelled if the view model is cleared before it
     * completes.
     */
    fun setCurrentSection(section: Section) {
        viewModelScope.launch {
            setCurrentAppSectionUseCase(section)
        }
    }

    /**
     * Passes the region id paired with the given section to the use case in a single call.
     */
    fun setCurrentRegion(region: Group, section: Section) {
        viewModelScope.launch {
            setCurrentRegionUseCase(
                region.id to section,
            )
        }
    }

    fun setHasActiveAbo(value: Boolean) {
        hasActiveAboSource.value = value
    }

    override fun isSubscribedTo(topicId: String) = cleverPushManager.hasTopic(topicId)

    override fun onSubscriptionChanged(topicId: String, isSubscribed: Boolean) {
        cleverPushManager.setTopicSubscribed(topicId, isSubscribed)
    }

    /**
     * Runs on ioDispatcher. The shown flag is written before the section is read, and the tracker
     * environment is updated before the navigation event is posted.
     */
    fun finishOnBoarding() {
        viewModelScope.launch(ioDispatcher) {
            preferenceStorage.setOnBoardingShown(true)
            // Only the first emitted section is taken, so a single navigation event is posted.
            preferenceStorage.observeSection().take(1).collect { section ->
                trackingManager.updateEnvironmentEntityForSection(section)
                when (section) {
                    Section.EPAPER -> {
                        appNavigator.postEvent(
                            createNavigationEvent(
                                navId = R.id.action_global_epaper_activity
                            )
                        )
                    }

                    Section.ONLINE -> {
                        appNavigator.postEvent(
                            createNavigationEvent(
                                navId = R.id.action_global_online_activity
                            )
                        )
                    }
                }
            }
        }

    }

    /**
     * Used by both section branches, so EPAPER and ONLINE navigation share nav options built by
     * NPGActivity.buildNavOptions.
     */
    private fun createNavigationEvent(@IdRes navId: Int): ConsumableEvent.ConsumableValue<Int> {
        return ConsumableEvent.ConsumableValue(
            value = navId,
            navOptions = NPGActivity.buildNavOptions(null),
        )
    }

    fun getTimeOfDay(): TimeOfDay? {
        // Every calendar gets one day added, so all four values shift equally and their order is
        // unchanged. A null date leaves the calendar at the current moment plus one day.
        fun toCalendar(date: Date?): Calendar {
            return Calendar.getInstance().apply {
                date?.let { time = it }
                add(Calendar.DATE, 1)
            }
        }

        // Formatting the current time and parsing it back drops the date, so the current time and
        // the three bounds fall on the same day and only clock time is compared.
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val currentTime = timeFormat.format(Date())

        fun parseTime(s: String): Date? = timeFormat.parse(s)

        val currentTimeDate = toCalendar(parseTime(currentTime))
        val morningEnd = toCalendar(parseTime("04:00:00"))
        val afternoonStart = toCalendar(parseTime("10:30:00"))
        val eveningStart = toCalendar(parseTime("17:30:00"))

        // Periods are half-open. 04:00 up to 10:30 is MORNING, 10:30 up to 17:30 is AFTERNOON, and
        // 17:30 onward or before 04:00 is EVENING. For example, 12:00 gives AFTERNOON and 03:15
        // gives EVENING.
        return when {
            currentTimeDate.isAfterOrEqual(morningEnd)
                    && currentTimeDate.before(afternoonStart) -> TimeOfDay.MORNING

            currentTimeDate.isAfterOrEqual(afternoonStart)
                    && currentTimeDate.before(eveningStart) -> TimeOfDay.AFTERNOON

            currentTimeDate.isAfterOrEqual(eveningStart)
                    || currentTimeDate.before(morningEnd) -> TimeOfDay.EVENING

            else -> null
        }
    }

    enum class TimeOfDay { MORNING, AFTERNOON, EVENING }
}
