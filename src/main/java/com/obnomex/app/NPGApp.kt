/*
 * Sets up the application process. Hilt injects the app's services into the lateinit fields below.
 * The create overrides supply the base class with app-specific versions of the configuration,
 * access manager, lifecycle, bookmark manager, obsolete-issue policy, download policy, issue
 * opener, dialog factory, push manager and app-id manager. Through Configuration.Provider,
 * WorkManager gets its workers from the injected HiltWorkerFactory. onCreate runs the base startup
 * first, then registers activity tracking and starts analytics.
 */
package com.obnomex.app

import android.webkit.WebView
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.remote.api.CustomerService
import com.obnomex.app.remote.api.UserService
import com.obnomex.app.dialog.actions.AlertDialogFactory
import com.obnomex.app.htmlpages.HtmlPageSource
import com.obnomex.app.actions.DownloadPolicy
import com.obnomex.app.actions.FcmPushHandler
import com.obnomex.app.actions.IssueActionPolicy
import com.obnomex.app.actions.AppStartup
import com.obnomex.app.actions.ObsoleteIssueCleaner
import com.obnomex.app.actions.SsoPurchaseSyncHandler
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.managers.ActivityTracker
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.AppConfiguration
import com.obnomex.p4p.policies.bookmarks.cloud.IssueFilteredCloudPolicy
import com.obnomex.pdf.PdfPPDService
import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import app.cloud.CloudManager
import app.cloud.CloudManagerFactory
import app.issues.ObsoleteIssuesPolicy
import app.access.PayLibAccessManager
import app.appid.AppIdManager
import app.bookmarks.BookmarksManager
import app.download.policy.BaseDownloadPolicy
import app.issueopen.IssueOpener
import app.lifecycle.AppLifecycle
import app.push2.PushManager
import app.web.DialogFactory

@HiltAndroidApp
open class NPGApp : Hilt_NPGApp(), Configuration.Provider {
    /**
     * Answers the base class's configuration queries. Most getters read Config each time they are
     * called, so Config must be initialised before any of them is used.
     */
    private class AppConfig internal constructor(): AppConfiguration {
            /**
             * Both the debug flag and the logging flag are fixed to true here; they are not read
             * from Config.
             */
            override val isDebugBuild: Boolean
                get() = true
            override val isLoggingEnabled: Boolean
                get() = true
            override val appVersion: String
                get() = Config.get.APP_VERSION
            override val generalModelPassword: String
                get() = Config.get.GENERAL_MODEL_PASSWORD
            override val accessModelPassword: String
                get() = Config.get.ACCESS_MODEL_PASSWORD
            override val userIdModelPassword: String
                get() = Config.get.USER_ID_MODEL_PASSWORD
            override val cachePassword: String
                get() = Config.get.CACHE_PASSWORD
            /**
             * Unlike most values in this class, this is a literal and is not read from Config.
             */
            override val packageName: String
                get() = "net.netzindianer.lr"
            override val platformBaseUrlProd: String
                get() = Config.get.PLATFORM_BASE_URL_PROD
            override val p4pAppDataUrlPath: String
                get() = Config.get.P4P_APP_DATA_URL_PATH

            override val httpUsername: String
                get() = Config.get.HTTP_USERNAME
            override val httpPassword: String
                get() = Config.get.HTTP_PASSWORD
            override val googlePublicKey: String
                get() = Config.get.GOOGLE_PUBLIC_KEY
            override val applicationId: String
                get() = Config.get.APPLICATION_ID
    }

    /**
     * These fields are lateinit, so they can only be read after Hilt has injected them. Reading
     * one earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    @Inject
    lateinit var pagesMapFactory: HtmlPageSource

    @Inject
    lateinit var appNavigator: AppEventManager

    @Inject
    lateinit var externalScope: CoroutineScope

    /**
     * Lazy delays creating the service until get() is first called. After that, the same Lazy
     * returns the same instance.
     */
    @Inject
    lateinit var bookmarkRepositoryProvider: Lazy<UserService>

    @Inject
    lateinit var bookmarkCloudProvider: Lazy<CustomerService>

    @Inject
    lateinit var preferenceStorage: AppSettingsService

    @Inject
    lateinit var activitiesManager: ActivityTracker

    /**
     * The tracker is created on its first get(), which happens in createIssueOpener or in
     * onCreate, whichever runs first.
     */
    @Inject
    lateinit var trackingManager: Lazy<AnalyticsTracker2>

    /**
     * Runs the base setup first, then installs a CloudManagerFactory so that CloudManager builds
     * its instances through it.
     */
    override fun initCloudBookmarks() {
        super.initCloudBookmarks()
        CloudManager.setFactory(CloudManagerFactory())
    }


    /**
     * Lets WorkManager create workers through Hilt's factory, so workers can receive injected
     * constructor arguments. This reads workerFactory, so injection must already be done.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().apply {
            setWorkerFactory(workerFactory)
        }.build()

    override fun createAccessManager(): PayLibAccessManager {
        return SubscriptionAccess()
    }

    /**
     * Order matters here. The PDF service gets its page-map source and Config is initialised
     * before AppConfig is returned, because AppConfig's getters read Config.
     */
    override fun createAppConfig(): AppConfiguration {
        PdfPPDService.setPagesMapFactory(pagesMapFactory)
        Config.initialize()
        return AppConfig()
    }

    override fun createAppLifecycle(): AppLifecycle {
        return AppStartup()
    }

    override fun createBookmarksManager(): BookmarksManager {
        return IssueFilteredCloudPolicy()
    }

    override fun createObsoleteIssuesPolicy(): ObsoleteIssuesPolicy {
        return ObsoleteIssueCleaner()
    }

    override fun createDownloadPolicy(): BaseDownloadPolicy {
        // The download policy gets the injected settings service, so preferenceStorage must
        // already be injected when this runs.
        return DownloadPolicy(preferenceStorage)
    }

    override fun createIssueOpener(): IssueOpener {
        // Calls get() on the tracker Lazy here, so the analytics tracker is created at this point
        // if it does not exist yet.
        return IssueActionPolicy(this, appNavigator,externalScope, trackingManager.get())
    }

    override fun createDialogFactory(): DialogFactory {
        return AlertDialogFactory()
    }

    override fun createPushManager(): PushManager {
        return FcmPushHandler()
    }

    override fun createAppIdManager(): AppIdManager {
        return SsoPurchaseSyncHandler()
    }

    override fun onCreate() {
        // super.onCreate runs first so that the base setup, including Hilt's field injection, is
        // finished before activitiesManager and trackingManager are used below.
        super.onCreate()
        // 1. Disable Debugging for the WebView content
        WebView.setWebContentsDebuggingEnabled(false)

        // 2. Track all activities
        App.get().registerActivityLifecycleCallbacks(activitiesManager)
        // 3. Initialize analytics
        trackingManager.get().initialize(this)
    }

}
