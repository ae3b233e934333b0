/*
 * Backs a settings screen by exposing repository and manager LiveData, and turns user actions into
 * repository writes, coroutine-launched use cases or navigation events. Navigation goes two ways:
 * most destinations are posted through the app event manager, while drawer and child-menu
 * destinations are set on this view model's own LiveData for the observing UI. The subscription
 * flag is recomputed at construction, whenever the stored section changes, and when either event
 * registered with EventPoster in init arrives. Region clicks depend on storeCurrentSection having
 * been called first, because a null section makes them do nothing.
 */
package com.obnomex.app.main.settings

import android.net.Uri
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cleverpush.ChannelTopic
import com.obnomex.app.config.AppConfig
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.PushManager
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.IssuesViewModel
import com.obnomex.app.repository.OnlineNavigationRepository
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.k0.settings.FeedbackUseCase
import com.obnomex.app.k0.settings.LogoutUseCase
import com.obnomex.app.k0.settings.SetCurrentAppSectionUseCase
import com.obnomex.app.k0.settings.SetCurrentRegionUseCase
import com.obnomex.app.usecases.navigation.WebViewNavigator
import com.obnomex.app.util.ClickListener
import com.obnomex.app.util.NavigationListener
import com.obnomex.app.util.Section
import com.obnomex.app.util.SubscriptionListener
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.groups.Group
import net.netzindianer.lr.R

class SettingsViewModel internal constructor(private val appNavigator: AppEventManager,
                        private val accessPolicy: SubscriptionAccess,
                        private val logoutUseCase: LogoutUseCase,
                        private val openWebViewDialogUseCase: WebViewNavigator,
                        private val feedbackEmailUseCase: FeedbackUseCase,
                        private val setCurrentAppSectionUseCase: SetCurrentAppSectionUseCase,
                        private val setCurrentRegionUseCase: SetCurrentRegionUseCase,
                        private val appSettingsRepository: AppSettingsRepository,
                        private val cleverPushManager: PushManager,
                        private val externalScope: CoroutineScope,
                        private val externalAboRepository: AboRepository,
                        onlineNavigationRepository: OnlineNavigationRepository,
                        regionsRepository: IssuesViewModel) : ViewModel(), EventListener,
    SubscriptionListener, NavigationListener, ClickListener {

    /**
     * Holds the selected online region id, taken from the page or the index source depending on
     * whether the app config has an online section; openRegionSelection compares its current value
     * with -1.
     */
    private val currentOnlineRegionId: LiveData<Int> =
            if (AppConfig.hasOnlineSection) regionsRepository.selectedPage else regionsRepository.selectedIndex

    /**
     * Drawer destinations are kept on this LiveData for the observing UI instead of going through
     * the app event manager.
     */
    private val _onDrawerNavigationEvent = MutableLiveData<ConsumableEvent>()
    val onDrawerNavigationEvent: LiveData<ConsumableEvent> = _onDrawerNavigationEvent

    /**
     * Child navigation events carry a bundle holding the menu item whose children should be shown.
     */
    private val _onChildNavigationEvent = MutableLiveData<ConsumableValue<*>>()
    val onChildNavigationEvent: LiveData<ConsumableValue<*>> = _onChildNavigationEvent

    /**
     * Written only by reloadSubscriptionAccess; it holds the access result for the current
     * section.
     */
    private val _hasActiveSubscription = MutableLiveData<Boolean>()
    val hasActiveSubscription: LiveData<Boolean> = _hasActiveSubscription

    val onLogoutDone : LiveData<CountedEvent<Boolean>>

    val selectedSection : LiveData<Section?>
    val hasActiveAbo : LiveData<Boolean>
    val autoDownloadEnabled: LiveData<Boolean>
    val autoDeleteEnabled: LiveData<Boolean>
    val pushTopics : LiveData<List<ChannelTopic>>
    val epaperRegions : LiveData<List<Group>>
    val onlineRegions : LiveData<List<Group>>
    val currentEpaperRegion: LiveData<Group>
    val currentOnlineRegion: LiveData<Group>
    val menuNavigationItems : LiveData<List<Items>>
    val menuMoreServicesItems : LiveData<List<Items>>

    /**
     * Set by storeCurrentSection and null until then, which makes onClick return early and sends
     * reloadSubscriptionAccess into its non-EPAPER branch, where it yields true.
     */
    var currentSection: Section? = null

    init {
        //load initial settings
        onLogoutDone = logoutUseCase.loginStatus
        // True whenever the repository's current abo is non-null.
        hasActiveAbo = Transformations.map(externalAboRepository.currentAbo, AboPresenceMapper())
        selectedSection = appSettingsRepository.userSelectedSection
        autoDownloadEnabled = appSettingsRepository.autoDownloadEnabled
        autoDeleteEnabled = appSettingsRepository.autoDeleteEnabled
        pushTopics = cleverPushManager.topicsData
        epaperRegions = regionsRepository.groups
        onlineRegions = regionsRepository.parameterGroups
        currentEpaperRegion = regionsRepository.currentIssue
        currentOnlineRegion = regionsRepository.displayIssue
        // Both menu lists come from the same menu navigation source, and each mapper selects a
        // different labelled node of its tree.
        menuNavigationItems = Transformations.map(onlineNavigationRepository.menuNavigation, RessortsItemsMapper())
        menuMoreServicesItems = Transformations.map(onlineNavigationRepository.menuNavigation, MoreServicesItemsMapper())

        // Registering for these two names makes uiEvent recompute the subscription flag when
        // either event fires.
        EventPoster.register("evAppInitDone", this)
        EventPoster.register("evDocAccessUpdated", this)

        // Calling reloadSubscriptionAccess here gives hasActiveSubscription a value before any
        // event arrives.
        reloadPushTopics()
        reloadSubscriptionAccess()
    }

    fun setAutoDownloadEnabled(enabled: Boolean) {
        appSettingsRepository.setAutoDownloadEnabled(enabled)
    }

    fun setAutoDeleteEnabled(enabled: Boolean) {
        appSettingsRepository.setAutoDeleteEnabled(enabled)
    }

    fun reloadPushTopics(){
        //update subscriptions
        cleverPushManager.reloadTopics()
    }

    fun setAppSection(section: Section){
        // Launched on externalScope instead of viewModelScope, so the section change is not tied
        // to this view model's lifetime.
        externalScope.launch {
            setCurrentAppSectionUseCase.invoke(section)
        }
    }

    fun restorePurchases(){
        //restore purchases
        accessPolicy.restorePurchases()
    }

    fun openPayWallDialog() {
        appNavigator.postEvent(ConsumableValue(R.id.action_global_fragment_buy))
    }

    /**
     * Opens the region picker only when the current id equals -1; any other value, including null
     * before the source has emitted, does nothing.
     */
    fun openRegionSelection() {
        // -1 means no online region has been selected yet
        if (currentOnlineRegionId.value == -1) {
            openDrawerFragment(R.id.action_global_settings_to_regions)
        }
    }

    fun openDownloadsFragment() {
        appNavigator.postEvent(ConsumableValue(R.id.action_global_fragment_archive))
    }

    fun openFeedbackForm() {
        feedbackEmailUseCase.sendFeedbackMail()
    }

    fun openMenuSettings() {
        openDrawerFragment(R.id.action_menu_to_settings)
    }

    fun openPushesSettings() {
        openDrawerFragment(R.id.action_fragment_pushes)
    }

    fun openRegionsSettings() {
        openDrawerFragment(R.id.action_settings_to_regions)
    }

    fun openRecommendations() {
        // Every read of this event returns the destination, not only the first.
        appNavigator.postEvent(ConsumableValue(R.id.navigation_recommendations, consumeOnRead = false))
    }

    fun openWebViewDialog(keyUrl: String, title: String) {
        openWebViewDialogUseCase.openWebView(keyUrl, title)
    }

    fun logout() {
        // Runs on externalScope, like setAppSection, so the logout is not tied to this view
        // model's lifetime.
        externalScope.launch {
            logoutUseCase.invoke(Unit)
        }
    }

    /**
     * The checks run in order: a null section or an empty phrase stops first, and a section other
     * than EPAPER or ONLINE matches no branch, so nothing opens. A whitespace-only phrase passes
     * here.
     */
    fun openSearchResults(phrase: String, section: Section?) {
        when {
            section == null -> Unit
            phrase.length <= 0 -> Unit
            section == Section.EPAPER -> openEpaperSearchResults(phrase)
            section == Section.ONLINE -> openOnlineSearchResults(phrase)
        }
    }

    override fun isSubscribedTo(topicId: String): Boolean = cleverPushManager.hasTopic(topicId)

    override fun openNavigationLink(item: Items) {
        // Opens the item's href in the in-app web view through the shared openWebView helper.
        openWebView(item.href.toString())
    }

    override fun onSubscriptionChanged(topicId: String, enabled: Boolean) {
        cleverPushManager.setTopicSubscribed(topicId, enabled)
    }

    override fun openNavigationChildren(item: Items) {
        // bundleOf throws at runtime for value types a Bundle cannot hold, so Items must be a
        // bundle-storable type.
        val bundle = bundleOf("key_item" to item)
        _onChildNavigationEvent.value =
                ConsumableValue(R.id.action_global_menu_child_navigation_fragment, bundle)
    }

    override fun onClick(region: Group) {
        // Without a stored section the click is ignored. When the app has no online section the
        // region is applied to EPAPER, so a stored ONLINE section still yields Pair(region.id,
        // EPAPER). Unlike setAppSection and logout, this runs on viewModelScope and is cancelled
        // when the view model is cleared.
        val section = currentSection ?: return
        val appSection = if(AppConfig.hasOnlineSection) {
            section
        } else {
            Section.EPAPER
        }
        viewModelScope.launch {
            setCurrentRegionUseCase.invoke(Pair(region.id, appSection))
        }
    }

    override fun uiEvent(eventName: String?, eventData: Any?): Boolean {
        // Returns true for the two event names registered in init and false for any other name,
        // including null.
        return if (eventName == "evAppInitDone" || eventName == "evDocAccessUpdated") {
            reloadSubscriptionAccess()
            true
        } else {
            false
        }
    }

    fun storeCurrentSection(section: Section?) {
        // The access rule differs per section, so the flag is recomputed right after the section
        // is stored.
        currentSection = section
        reloadSubscriptionAccess()
    }

    //
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ HELPERS ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //

    private fun openEpaperSearchResults(phrase: String) {
        // The EPAPER search passes the untrimmed phrase to the global search destination under the
        // PHRASE_TO_FILL_IN key.
        val bundle = bundleOf("PHRASE_TO_FILL_IN" to phrase)
        val payloadEvent = ConsumableValue(R.id.action_global_fragment_global_search, bundle)
        appNavigator.postEvent(payloadEvent)
    }

    private fun openOnlineSearchResults(phrase: String) {
        // A null parameters object or an empty searchUrl value ends the search without opening
        // anything.
        val parameters = appSettingsRepository.currentParameters()
        val searchUrl = parameters?.optString("searchUrl")?.takeIf(String::isNotEmpty)
                ?: return
        try {
            // For example, "  local news " becomes "local news" before it is added as the q
            // parameter, which the URI builder encodes.
            val url = phrase.trim()
            val uri = Uri.parse(searchUrl)
                    .buildUpon()
                    .appendQueryParameter("q", url)
                    .build()
            openWebView(uri.toString())
        } catch (e: Throwable) {
            // Any failure while parsing or building the URI is only printed, and no navigation
            // event is posted.
            e.printStackTrace()
        }
    }

    private fun openWebView(url: String) {
        // Shared by menu links and the online search; the URL travels in a bundle under
        // WebViewModel.KEY_URL to the web view destination.
        val bundle = bundleOf(WebViewModel.KEY_URL to url)
        val payloadEvent = ConsumableValue(R.id.action_global_fragment_web_view, bundle)
        appNavigator.postEvent(payloadEvent)
    }

    private fun openDrawerFragment(section: Int) {
        // The section argument carries a navigation action id and is wrapped as a ValueEvent.
        // Setting value requires the main thread.
        _onDrawerNavigationEvent.value = ConsumableEvent.ValueEvent(section)
    }

    private fun reloadSubscriptionAccess() {
        // For EPAPER, the policy's epaper access or the abo's offline access grants access. For
        // ONLINE, the policy's online access or the abo's online access grants it. Any other
        // section, including null, is always granted. A null abo counts as no access because of
        // the == true checks. Example: section ONLINE, no policy access and no abo gives false,
        // while a null section gives true.
        val currentAbo = externalAboRepository.fetchCurrentAbo()
        val allowListening = if (currentSection == Section.EPAPER) {
            accessPolicy.hasEpaperAccess() || currentAbo?.hasOfflineAccess() == true
        } else {
            currentSection != Section.ONLINE || accessPolicy.hasOnlineAccess() || currentAbo?.hasOnlineAccess() == true
        }
        // This is a LiveData setValue, so every caller, including uiEvent, must run on the main
        // thread.
        _hasActiveSubscription.value = allowListening
    }


}
