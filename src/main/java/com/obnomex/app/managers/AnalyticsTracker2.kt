/*
 * Collects tracking state and forwards events. initialize builds a SnowplowTrackerDelegate and an
 * Avo instance around it, and startTracking asks the delegate for trackers. Each track call
 * attaches the four entities current at that moment. The update methods only replace entity state,
 * so whether they run before or after a track call decides what that event carries. Until
 * initialize runs, track and the delegate calls do nothing because avo and delegate are null.
 */
package com.obnomex.app.managers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import app.groups.Issue
import com.obnomex.app.Config
import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.util.Section
import com.snowplowanalytics.snowplow.configuration.EmitterConfiguration
import com.snowplowanalytics.snowplow.configuration.TrackerConfiguration
import com.snowplowanalytics.snowplow.controller.TrackerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's analytics: keeps the current environment, user, e-paper and content entities and sends
 * the screens and actions the app tracks through Avo to the two Snowplow trackers. Nothing is sent
 * while tracking is disabled, which it is until the consent grants it.
 */
class AnalyticsTracker2(
    private val context: Context,
    val preferenceStorage: AppSettingsService,
) {
    /**
     * Within this class it is only written, by setTrackingEnabled.
     */
    var isTrackingEnabled = false
        private set
    /**
     * No method of this class assigns the trackers; startTracking treats a null primaryTracker as
     * trackers not yet made.
     */
    var primaryTracker: TrackerController? = null
    var secondaryTracker: TrackerController? = null

    /**
     * DEV when the FLAG_DEBUGGABLE bit is set in the application flags, as in debuggable builds,
     * otherwise PROD.
     */
    private val env = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) Environment2.DEV else Environment2.PROD
    private var delegate: SnowplowTrackerDelegate? = null
    private var avo: Avo? = null

    /**
     * Starts as the APP environment. The update methods copy it, so a section change keeps the
     * view mode and a mode change keeps the section.
     */
    private var environmentEntity = Avo.EnvironmentEntity(environment = Avo.Environment.APP)
    private var userEntity: Avo.UserEntity? = null
    private var epaperEntity: Avo.EpaperEntity? = null
    private var contentEntity: Avo.ContentEntity? = null

    /**
     * The collectors are the configured SNOWPLOW_DWH_URL and SNOWPLOW_DRIVE_URL.
     */
    fun initialize(application: Application) {
        val delegate = SnowplowTrackerDelegate(
            this,
            application,
            Config.get.string("SNOWPLOW_DWH_URL"),
            EmitterConfiguration(),
            TrackerConfiguration(Config.get.APPLICATION_ID),
            Config.get.string("SNOWPLOW_DRIVE_URL"),
            EmitterConfiguration(),
        )
        this.delegate = delegate
        avo = Avo(env, delegate)
        // Runs in a scope tied to no lifecycle. first() waits for the first stored issue type, and
        // a null type leaves the view mode as it was.
        CoroutineScope(Dispatchers.IO).launch {
            findCurrentIssueType()?.let { updateEnvironmentEntityForMode(it) }
        }
    }

    suspend fun findCurrentIssueType(): String? = preferenceStorage.observeIssuesType().first()

    /**
     * The trackers are made when the first activity starts.
     */
    fun startTracking(activity: Activity) {
        // Before initialize, delegate is null and this does nothing.
        if (primaryTracker == null) delegate?.initTrackers(env)
    }

    fun setTrackingEnabled(enabled: Boolean) {
        isTrackingEnabled = enabled
    }

    /**
     * Fixed order of environment, user, e-paper, content; entities not set yet go in as null.
     */
    private fun entities() = listOf(environmentEntity, userEntity, epaperEntity, contentEntity)

    private fun track(event: String, vararg properties: Pair<String, Any?>) {
        // The pairs become a map, so a repeated key keeps its last value: ("a" to 1, "a" to 2)
        // gives {a=2}.
        avo?.track(event, mapOf(*properties), entities())
    }

    // ─── Entities ───

    fun updateEnvironmentEntityForSection(section: Section) {
        // Every section other than ONLINE counts as EPAPER.
        val appMode = if (section == Section.ONLINE) Avo.AppMode.ONLINE else Avo.AppMode.EPAPER
        environmentEntity = environmentEntity.copy(appMode = appMode)
    }

    /**
     * The issue type "pdf" is the classic view, "html" the modern one.
     */
    fun updateEnvironmentEntityForMode(issueType: String) {
        // Any value other than "html", an unknown one included, also gives CLASSIC.
        environmentEntity = environmentEntity.copy(epaperViewMode = if (issueType == "html") Avo.EpaperViewMode.MODERN else Avo.EpaperViewMode.CLASSIC)
    }

    fun updateUserEntity(entity: Avo.UserEntity) {
        // The default schema is used only when the given entity has none.
        userEntity = entity.copy(schema = entity.schema ?: "iglu:de.npg/user_entity/jsonschema/1-0-0")
    }

    /**
     * The page number counts from 1; book is the resort or article title on it.
     */
    fun updateEpaperEntity(issueId: Int, pageNumber: Int?, book: String) {
        epaperEntity = Avo.EpaperEntity(book = book, pageNumber = pageNumber, issue = issueId)
    }

    fun updateArticleContentEntity(article: OnlineArticle?) {
        // A null article clears the content entity; hasPaywall is true only for the PLUS state.
        contentEntity = article?.let {
            Avo.ContentEntity(
                articleId = it.itemId,
                pageType = Avo.PageType.ARTICLE,
                freemiumState = it.freemiumState,
                hasPaywall = it.freemiumState == Avo.FreemiumState.PLUS,
                contentType = it.contentType,
                subsections = it.subSections,
                publishTstamp = it.publishedAt?.let { date -> formatDate(date) },
                section = it.department,
            )
        }
    }

    /**
     * For e-paper articles: the id, the resort or category and the issue's date.
     */
    fun updateArticleContentEntityFromId(articleId: String?, section: String?, publishDate: Any?) {
        // A non-numeric id such as "12a" becomes null. A Date is formatted, any other date value
        // is sent as its toString, and null stays null.
        contentEntity = Avo.ContentEntity(
            articleId = articleId?.toIntOrNull(),
            pageType = Avo.PageType.ARTICLE,
            publishTstamp = if (publishDate is Date) formatDate(publishDate) else publishDate?.toString(),
            section = section,
        )
    }

    /**
     * A new formatter is made per call, so no SimpleDateFormat instance is shared between threads;
     * Z writes the zone offset in the form +0100.
     */
    private fun formatDate(date: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date)

    // ─── Screens ───

    fun trackScreenView(title: String?) {
        // No title means no event.
        title ?: return
        track("screen_view", "screenName" to title)
    }

    fun trackEpaperScreenView(screenName: String) {
        // Goes straight to the delegate, without Avo or the entities.
        delegate?.trackScreen(screenName)
    }

    fun trackPageView(pageView: String) {
        track("page_view", "pageView" to pageView)
    }

    fun trackEpaperView(issueId: Int, pageNumber: Int, title: String?) {
        // The e-paper entity set here stays on later events until it is replaced; a null title
        // becomes an empty book.
        updateEpaperEntity(issueId, pageNumber, title.orEmpty())
        track("epaper_view")
    }

    // ─── Actions ───

    fun trackNavigation(button: String, zone: Avo.Zone, typeNavigation: Avo.TypeNavigation) {
        track("navigation", "button" to button, "zone" to zone.underlying, "typeNavigation" to typeNavigation.underlying)
    }

    fun trackNavigationItem(item: String, zone: Avo.Zone, typeNavigation: Avo.TypeNavigation) {
        // Sends the same navigation event, with the item name as the button.
        trackNavigation(item, zone, typeNavigation)
    }

    fun trackAppLaunch() {
        track("app_launch")
    }

    fun trackSessionEnd() {
        track("session_end")
    }

    fun trackAppModeSwitch(section: Section) {
        updateEnvironmentEntityForSection(section)
        // The mode sent is the one just set from the section.
        track("app_mode_switch", "appMode" to environmentEntity.appMode?.underlying)
    }

    fun trackOnboardingAction(action: Avo.OnboardingAction) {
        track("onboarding", "action" to action.underlying)
    }

    fun trackLogin() {
        track("user_identification", "action" to Avo.UserIdentificationAction.LOGIN.underlying)
    }

    fun trackLogout() {
        track("user_identification", "action" to Avo.UserIdentificationAction.LOGOUT.underlying)
        delegate?.unidentify()
    }

    fun trackUserId(userId: String) {
        // Only sets the user on the delegate; no event is sent.
        delegate?.identify(userId)
    }

    fun trackIssueDownload(issue: Issue) {
        track("issue_download", "issueId" to issue.getId(), "issueName" to issue.getTrackingLabel())
    }

    fun trackArticleShared(article: OnlineArticle) {
        // Sets the content entity first, so the share event carries this article.
        updateArticleContentEntity(article)
        track("article_share", "articleId" to article.itemId.toString())
    }

    fun trackArticleSharedById(articleId: String?, section: String?, issueName: String?) {
        // Leaves the content entity untouched, so the event carries whatever article entity was
        // last set.
        track("article_share", "articleId" to articleId, "section" to section, "issueName" to issueName)
    }

    fun trackShareArticle(articleId: String?, section: String?, issueName: String?) {
        // Same event as trackArticleSharedById.
        trackArticleSharedById(articleId, section, issueName)
    }

    fun trackPageBookmark(article: OnlineArticle) {
        // As with sharing, the entity is set before the bookmark event.
        updateArticleContentEntity(article)
        track("bookmark", "articleId" to article.itemId.toString())
    }

    fun trackPageBookmarkById(articleId: String?, section: String?, issueName: String?) {
        // Like trackArticleSharedById, this reuses the last content entity.
        track("bookmark", "articleId" to articleId, "section" to section, "issueName" to issueName)
    }

    fun trackOrderCompleted(product: Avo.Product, transaction: Avo.Transaction) {
        // The event name comes from Avo.Type; the product and transaction objects go into the
        // properties unchanged.
        track(Avo.Type.TRANSACTION.underlying, "product" to product, "transaction" to transaction)
    }

    fun trackOrderFailed(product: Avo.Product, error: Avo.TransactionError) {
        track(Avo.Type.TRNS_ERROR.underlying, "product" to product, "error" to error)
    }
}
