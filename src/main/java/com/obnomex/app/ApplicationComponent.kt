/*
 * Builds the application-wide dependency graph by hand on top of Dagger's runtime helpers. Each
 * dependency is a Provider field wrapping a ProviderSwitch whose integer id picks the matching
 * branch in get(). Most fields use DoubleCheck, so the first get() builds the object and every
 * later call returns that same instance; the two worker factories use SingleCheck instead.
 * Branches call other providers' get(), so asking for one object builds its whole chain of
 * dependencies on demand. Nothing is built while the component is constructed, because the fields
 * only wrap switches and get() runs later. injectApp then hands the application its worker factory
 * map, some built objects and some lazy wrappers.
 */
package com.obnomex.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.hilt.work.WorkerAssistedFactory
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory
import androidx.room.Room
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.theme.util.ThemeUtils
import com.apollographql.apollo3.ApolloClient
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import com.obnomex.app.data.local.room.FirstMigration
import com.obnomex.app.data.local.room.OnlineDatabase
import com.obnomex.app.data.local.room.SecondMigration
import com.obnomex.app.data.local.room.dao.ArticleStore
import com.obnomex.app.data.local.room.dao.OnlineArticleDao
import com.obnomex.app.data.workers.LoadOnlineDataWork
import com.obnomex.app.data.workers.SyncPurchasesWithSSOWork
import com.obnomex.app.config.AppConfig
import com.obnomex.app.datastore.DataStoreHolder
import com.obnomex.app.datastore.TokenInterceptor
import com.obnomex.app.bookmarks.ArticleCallback
import com.obnomex.app.htmlpages.HtmlPageSource
import com.obnomex.app.actions.ObsoleteIssueCleaner
import com.obnomex.app.epaper.pdfreader.ReaderSearchViewModel
import com.obnomex.app.managers.ActivityTracker
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.managers.DataCollectionManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.managers.PushManager
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.BookmarksRepository
import com.obnomex.app.repository.HelloMessagesRepository
import com.obnomex.app.repository.HtmlFontSizeRepository
import com.obnomex.app.repository.IssuesRepository
import com.obnomex.app.repository.IssuesViewModel
import com.obnomex.app.repository.OnlineArticlesRepository
import com.obnomex.app.repository.OnlineBookmarksRepository
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.repository.OnlineNavigationRepository
import com.obnomex.app.repository.ThemePreferences
import com.obnomex.app.article.source.OnlineArticleLocalDataSource
import com.obnomex.app.article.source.OnlineArticleRemoteDataSource
import com.obnomex.app.bookmark.source.OnlineBookmarkLocalDataSource
import com.obnomex.app.bookmark.source.OnlineBookmarkRemoteDataSource
import com.obnomex.app.navigation.home.datasource.HomeNavigationLocalDataSource
import com.obnomex.app.navigation.home.datasource.HomeNavigationRemoteDataSource
import com.obnomex.app.navigation.menu.datasource.MenuNavigationLocalDataSource
import com.obnomex.app.navigation.menu.datasource.MenuNavigationRemoteDataSource
import com.obnomex.app.network.result.ResultCallAdapterFactory as ResponseCallAdapterFactory
import com.obnomex.app.remote.api.MenuService as NewNavigationService
import com.obnomex.app.remote.api.ArticleService as OnlineArticleService
import com.obnomex.app.remote.api.ShareUrlService as P4PService
import com.obnomex.app.remote.api.CustomerService as PlenigoService
import com.obnomex.app.remote.api.UserService as SSOService
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.usecases.issue.AutoIssueOpenUseCase
import com.obnomex.app.usecases.pdfarticle.AutoArticleOpenUseCase
import com.obnomex.app.usecases.pdfarticle.ShareArticleUrlUseCase
import com.obnomex.app.k0.settings.ExternalAboStatusUseCase
import com.obnomex.app.k0.settings.ParseBuyOptionsUseCase
import com.obnomex.app.k0.settings.ParseRegionMappingUseCase
import com.obnomex.app.k0.settings.RegionsMappingUseCase
import com.obnomex.app.k0.settings.WeeklyMappingUseCase
import com.obnomex.app.util.webview.CookieSetter
import com.obnomex.audio.content.datausage.MobileDataHint
import com.obnomex.p4p.core.App
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import dagger.internal.SingleCheck
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * appModule is kept so that branches can ask ApplicationContextModule for the application Context
 * or the Application object each time they need one.
 */
internal class ApplicationComponent internal constructor(@JvmField internal val appModule: ApplicationContextModule) : ApplicationComponentBase() {

    /**
     * This is an alias of this; the later fields pass component instead of this, and both refer to
     * the same object.
     */
    private val component: ApplicationComponent = this
    /**
     * Id 3 holds the private app-data preferences file, shared by the home local source (2), the
     * menu local source (9) and ThemePreferences (52).
     */
    private val appPreferencesProvider: Provider<SharedPreferences> =
        DoubleCheck.provider(ProviderSwitch(this, 3))
    private val homeNavigationLocalDataSourceProvider: Provider<HomeNavigationLocalDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 2))
    /**
     * Id 6 is the Retrofit with the result call adapter and no custom client; both the navigation
     * service (5) and the P4P service (49) are created from it.
     */
    private val defaultRetrofitProvider: Provider<Retrofit> =
        DoubleCheck.provider(ProviderSwitch(this, 6))
    private val navigationServiceProvider: Provider<NewNavigationService> =
        DoubleCheck.provider(ProviderSwitch(this, 5))
    /**
     * Id 8 is the single coroutine scope passed as the external scope to repositories, use cases,
     * DeepLinksManager, ArticleCallback and the application itself.
     */
    @JvmField internal val applicationScopeProvider: Provider<CoroutineScope> =
        DoubleCheck.provider(ProviderSwitch(this, 8))
    @JvmField internal val appRepositoryProvider: Provider<AppSettingsRepository> =
        DoubleCheck.provider(ProviderSwitch(this, 7))
    private val homeNavigationRemoteDataSourceProvider: Provider<HomeNavigationRemoteDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 4))
    private val menuNavigationLocalDataSourceProvider: Provider<MenuNavigationLocalDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 9))
    private val menuNavigationRemoteDataSourceProvider: Provider<MenuNavigationRemoteDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 10))
    /**
     * Requesting id 1 builds ids 2, 4, 9 and 10 first, and through them the preferences (3),
     * navigation service (5 → 6), settings repository (7) and scope (8).
     */
    @JvmField internal val onlineDataRepositoryProvider: Provider<OnlineNavigationRepository> =
        DoubleCheck.provider(ProviderSwitch(this, 1))
    /**
     * Id 14 is the one Room database instance; both DAOs, 13 and 21, are read from it, so they
     * share one connection pool.
     */
    private val onlineDatabaseProvider: Provider<OnlineDatabase> =
        DoubleCheck.provider(ProviderSwitch(this, 14))
    private val articleDaoProvider: Provider<OnlineArticleDao> =
        DoubleCheck.provider(ProviderSwitch(this, 13))
    private val articleLocalSourceProvider: Provider<OnlineArticleLocalDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 12))
    /**
     * Id 17 is the XML-converting Retrofit that is used only for the online article service (16).
     */
    private val tikXmlRetrofitProvider: Provider<Retrofit> =
        DoubleCheck.provider(ProviderSwitch(this, 17))
    private val onlineArticleServiceProvider: Provider<OnlineArticleService> =
        DoubleCheck.provider(ProviderSwitch(this, 16))
    private val onlineArticleRemoteDataSourceProvider: Provider<OnlineArticleRemoteDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 15))
    @JvmField internal val onlineArticleRepositoryProvider: Provider<OnlineArticlesRepository> =
        DoubleCheck.provider(ProviderSwitch(this, 11))
    /**
     * Id 19 is the single Apollo client, shared by the bookmark remote source (18) and
     * OnlineBookmarksRepository (46).
     */
    private val apiClientProvider: Provider<ApolloClient> =
        DoubleCheck.provider(ProviderSwitch(this, 19))
    private val bookmarkRemoteProvider: Provider<OnlineBookmarkRemoteDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 18))
    private val articleStoreProvider: Provider<ArticleStore> =
        DoubleCheck.provider(ProviderSwitch(this, 21))
    private val onlineBookmarkLocalDataSourceProvider: Provider<OnlineBookmarkLocalDataSource> =
        DoubleCheck.provider(ProviderSwitch(this, 20))
    /**
     * SingleCheck caches the first result without locking, so two threads racing on the first
     * get() can each build a factory object. The factory keeps no state except its reference to
     * the component, so both copies return equivalent workers.
     */
    private val onlineDataWorkerFactoryProvider: Provider<*> =
        SingleCheck.provider(ProviderSwitch<Any>(this, 0))
    /**
     * Id 25 is the basic-auth OkHttpClient, and only the SSO Retrofit (24) consumes it.
     */
    private val p4pHttpClientProvider: Provider<OkHttpClient> =
        DoubleCheck.provider(ProviderSwitch(this, 25))
    private val ssoRetrofitProvider: Provider<Retrofit> =
        DoubleCheck.provider(ProviderSwitch(this, 24))
    /**
     * The SSO service reaches its HTTP client through 24 → 25. It is used by each sync worker and,
     * lazily, by the application through injectApp.
     */
    private val ssoServiceProvider: Provider<SSOService> =
        DoubleCheck.provider(ProviderSwitch(component, 23))
    /**
     * One CookieSetter is shared by every SyncPurchasesWithSSOWork instance and by AboRepository
     * (44).
     */
    private val cookieSetterProvider: Provider<CookieSetter> =
        DoubleCheck.provider(ProviderSwitch(component, 26))
    private val syncPurchasesWorkerFactoryProvider: Provider<*> =
        SingleCheck.provider(ProviderSwitch<Any>(component, 22))
    private val xmlParserProvider: Provider<HtmlPageSource> =
        DoubleCheck.provider(ProviderSwitch(component, 27))
    @JvmField internal val appManagerProvider: Provider<AppEventManager> =
        DoubleCheck.provider(ProviderSwitch(component, 28))
    /**
     * The token interceptor (32) is added only to the client in 31, and that client only backs the
     * Plenigo Retrofit (30). The other Retrofits never see it.
     */
    private val headerInterceptorProvider: Provider<Interceptor> =
        DoubleCheck.provider(ProviderSwitch(component, 32))
    private val okHttpClientProvider: Provider<OkHttpClient> =
        DoubleCheck.provider(ProviderSwitch(component, 31))
    private val plenigoRetrofitProvider: Provider<Retrofit> =
        DoubleCheck.provider(ProviderSwitch(component, 30))
    private val plenigoServiceProvider: Provider<PlenigoService> =
        DoubleCheck.provider(ProviderSwitch(component, 29))
    @JvmField internal val activityTrackerProvider: Provider<ActivityTracker> =
        DoubleCheck.provider(ProviderSwitch(component, 33))
    @JvmField internal val analyticsTrackerProvider: Provider<AnalyticsTracker2> =
        DoubleCheck.provider(ProviderSwitch(component, 34))
    @JvmField internal val externalAboStatusUseCaseProvider: Provider<ExternalAboStatusUseCase> =
        DoubleCheck.provider(ProviderSwitch(component, 36))
    @JvmField internal val deepLinksManagerProvider: Provider<DeepLinksManager> =
        DoubleCheck.provider(ProviderSwitch(component, 35))
    @JvmField internal val dataCollectionManagerProvider: Provider<DataCollectionManager> =
        DoubleCheck.provider(ProviderSwitch(component, 38))
    @JvmField internal val notificationManagerProvider: Provider<PushManager> =
        DoubleCheck.provider(ProviderSwitch(component, 39))
    /**
     * Id 37 builds 38, 39 and 34 before it builds the ConsentManager itself.
     */
    @JvmField internal val managerCoordinatorProvider: Provider<ConsentManager> =
        DoubleCheck.provider(ProviderSwitch(component, 37))
    @JvmField internal val onlineFontSizeRepositoryProvider: Provider<OnlineFontSizeRepository> =
        DoubleCheck.provider(ProviderSwitch(component, 40))
    @JvmField internal val issueRepositoryProvider: Provider<IssuesRepository> =
        DoubleCheck.provider(ProviderSwitch(component, 42))
    /**
     * Because this is a DoubleCheck provider, every injection point receives the same
     * IssuesViewModel instance rather than a new one per screen.
     */
    @JvmField internal val issuesViewModelProvider: Provider<IssuesViewModel> =
        DoubleCheck.provider(ProviderSwitch(component, 41))
    @JvmField internal val htmlFontSizeRepositoryProvider: Provider<HtmlFontSizeRepository> =
        DoubleCheck.provider(ProviderSwitch(component, 43))
    @JvmField internal val aboRepositoryProvider: Provider<AboRepository> =
        DoubleCheck.provider(ProviderSwitch(component, 44))
    @JvmField internal val autoIssueOpenUseCaseProvider: Provider<AutoIssueOpenUseCase> =
        DoubleCheck.provider(ProviderSwitch(component, 45))
    @JvmField internal val bookmarkRepositoryProvider: Provider<OnlineBookmarksRepository> =
        DoubleCheck.provider(ProviderSwitch(component, 46))
    @JvmField internal val bookmarksRepositoryProvider: Provider<BookmarksRepository> =
        DoubleCheck.provider(ProviderSwitch(component, 47))
    private val p4pServiceProvider: Provider<P4PService> =
        DoubleCheck.provider(ProviderSwitch(component, 49))
    private val sharingUrlsPreferencesProvider: Provider<SharedPreferences> =
        DoubleCheck.provider(ProviderSwitch(component, 50))
    /**
     * Id 48 pulls the P4P service (49, from the default Retrofit 6) and the separate sharing-URL
     * preferences file (50).
     */
    @JvmField internal val shareArticleUrlUseCaseProvider: Provider<ShareArticleUrlUseCase> =
        DoubleCheck.provider(ProviderSwitch(component, 48))
    @JvmField internal val helloMessagesRepositoryProvider: Provider<HelloMessagesRepository> =
        DoubleCheck.provider(ProviderSwitch(component, 51))
    @JvmField internal val themePreferencesProvider: Provider<ThemePreferences> =
        DoubleCheck.provider(ProviderSwitch(component, 52))
    @JvmField internal val readerSearchViewModelProvider: Provider<ReaderSearchViewModel> =
        DoubleCheck.provider(ProviderSwitch(component, 53))
    /**
     * Id 54 gets its AutoArticleOpenUseCase from the companion helper, and the DoubleCheck wrapper
     * means that helper runs only once for this binding.
     */
    @JvmField internal val articleCallbackProvider: Provider<ArticleCallback> =
        DoubleCheck.provider(ProviderSwitch(component, 54))

    companion object {
        // No caching happens here, so each call builds a new use case. All of them share the one
        // application scope from id 8, while the policy and dispatchers come from ThemeUtils.
        internal fun createAutoArticleOpenUseCase(instance: ApplicationComponent): AutoArticleOpenUseCase {
            return AutoArticleOpenUseCase(
               ThemeUtils.getIssueActionPolicy(),
               instance.applicationScopeProvider.get(),
               ThemeUtils.getMainImmediateDispatcher(),
               ThemeUtils.getDefaultDispatcher()
            )
        }

        // No memoisation happens here. Branches 7, 34, 40, 41, 43, 51 and 52 each call it, and
        // whether they end up sharing one store depends on DataStoreHolder.createRepository.
        internal fun createSettingsStore(instance: ApplicationComponent): AppSettingsService {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(instance.appModule)
            return DataStoreHolder.createRepository(context)
        }

        // Glide.with on the application Context gives a RequestManager tied to the application
        // lifecycle rather than to any activity or fragment.
        internal fun createGlideRequestManager(instance: ApplicationComponent): RequestManager
        {
            return Glide.with(ApplicationContextModule_ProvideContextFactory.provideContext(instance.appModule))
        }

        // A new MobileDataHint is built on every call, and it receives only the application
        // Context.
        internal fun createMobileDataHint(instance: ApplicationComponent): MobileDataHint
        {
            return MobileDataHint(ApplicationContextModule_ProvideContextFactory.provideContext(instance.appModule))
        }
    }

    // Creates the binding selected by its index.
    private class ProviderSwitch<T>(
        private val instance: ApplicationComponent,
        private val id: Int) : Provider<T> {
        /**
         * The when maps each id to one construction. The cast to T is unchecked, so pairing an id
         * with the wrong field type fails with ClassCastException where the value is used, not
         * here. An unknown id throws AssertionError. For example, get() on id 11 builds 12 (→ 13 →
         * 14) and 15 (→ 16 → 17) and then the repository.
         */
        override fun get(): T {
            return when (id) {
                0 -> {
                    // Every call to create() builds a new worker and fetches its repositories and
                    // sources from the providers at that moment.
                    object : WorkerAssistedFactory<ListenableWorker> {
                        override fun create(
                            context: Context,
                            workerParameters: WorkerParameters,
                        ): ListenableWorker {
                            // The repositories and bookmark sources come from DoubleCheck
                            // providers, so every LoadOnlineDataWork instance receives the same
                            // objects; only the worker itself is new each time.
                            return LoadOnlineDataWork(
                                context,
                                workerParameters,
                                this@ProviderSwitch.instance.onlineDataRepositoryProvider.get(),
                                this@ProviderSwitch.instance.onlineArticleRepositoryProvider.get(),
                                this@ProviderSwitch.instance.bookmarkRemoteProvider.get(),this@ProviderSwitch.instance.onlineBookmarkLocalDataSourceProvider.get(),
                                ThemeUtils.getIoDispatcher()
                            )
                        }
                    } as T
                }
                // Pairs the local and remote sources for both the home and the menu navigation
                // into one repository that runs on the IO dispatcher.
                1 -> {
                    OnlineNavigationRepository(
                        this.instance.homeNavigationLocalDataSourceProvider.get(),
                        this.instance.homeNavigationRemoteDataSourceProvider.get(),
                        this.instance.menuNavigationLocalDataSourceProvider.get(),
                        this.instance.menuNavigationRemoteDataSourceProvider.get(),ThemeUtils.getIoDispatcher()
                    ) as T
                }
                // The home local source reads the shared app-data preferences from id 3.
                2 -> {
                    HomeNavigationLocalDataSource(
                        this.instance.appPreferencesProvider.get(),ThemeUtils.getDefaultDispatcher()
                    ) as T
                }
                // The file name passed to getSharedPreferences must stay unchanged. A different
                // name opens a different file, and previously saved values would not be found.
                3 -> {
                    ApplicationContextModule_ProvideContextFactory.provideContext(this.instance.appModule).getSharedPreferences(
                        "net.netzindianer.lr.SP_APP_DATA",
                        Context.MODE_PRIVATE
                    ) as T
                }
                // The home remote source shares the navigation service (5) and
                // AppSettingsRepository (7) with the menu remote source (10).
                4 -> {
                    HomeNavigationRemoteDataSource(
                        this.instance.navigationServiceProvider.get(),
                        this.instance.appRepositoryProvider.get(),
                        ThemeUtils.getIoDispatcher()
                    ) as T
                }
                // Retrofit.create builds a proxy for the interface, and DoubleCheck keeps that
                // proxy for the whole app.
                5 -> {
                    this.instance.defaultRetrofitProvider.get().create(
                        NewNavigationService::class.java
                    ) as T
                }
                // No client() is set here, so Retrofit creates its own plain OkHttpClient for this
                // instance, without the token interceptor used by 31.
                6 -> {
                    Retrofit.Builder()
                        .baseUrl("http://localhost")
                        .addConverterFactory(ThemeUtils.createConverterFactory())
                        .addCallAdapterFactory(ResponseCallAdapterFactory())
                        .build() as T
                }
                // Throws ClassCastException if the app's store policy is not an
                // ObsoleteIssueCleaner. The ParseBuyOptionsUseCase created here is its own
                // instance, separate from the one in branch 22.
                7 -> {
                    // The policies are read from App.get() once, when this branch first runs, so
                    // App must already be available at that point.
                    AppSettingsRepository(App.get().obsoleteIssuesPolicy as ObsoleteIssueCleaner,
                        App.get().downloadPolicy, ParseBuyOptionsUseCase(ThemeUtils.getDefaultDispatcher()), instance.applicationScopeProvider.get(), ThemeUtils.getIoDispatcher(), createSettingsStore(this.instance))
                    as T
                }
                // SupervisorJob keeps a failing child coroutine from cancelling the scope or its
                // other children, and Dispatchers.Default is the scope's default dispatcher.
                8 -> {
                    CoroutineScope(SupervisorJob() + Dispatchers.Default) as T
                }
                // This is the menu counterpart of id 2 and reads the same SharedPreferences
                // instance.
                9 -> {
                    MenuNavigationLocalDataSource(
                        sharedPreferences = this.instance.appPreferencesProvider.get(),
                        defaultDispatcher = ThemeUtils.getDefaultDispatcher()
                    ) as T
                }
                // It uses the same navigation service and settings repository instances as the
                // home remote source in 4.
                10 ->{
                    MenuNavigationRemoteDataSource(
                        newNavigationService = this.instance.navigationServiceProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher(),
                        appSettingsRepository = this.instance.appRepositoryProvider.get()
                    ) as T
                }
                // The repository combines the local source, which sits on the Room DAO, with the
                // remote source, which sits on the XML Retrofit.
                11 ->{
                    OnlineArticlesRepository(
                        onlineArticleLocalDataSource = this.instance.articleLocalSourceProvider.get(),
                        onlineArticleRemoteDataSource = this.instance.onlineArticleRemoteDataSourceProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }
                12 -> {
                    OnlineArticleLocalDataSource(
                        onlineArticlesDao = this.instance.articleDaoProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher(),
                    ) as T
                }
                // The DAO comes from the single database in 14, so requesting the DAO opens the
                // database builder chain if it has not already run.
                13 -> {
                    this.instance.onlineDatabaseProvider.get().getOnlineArticleDao() as T
                }
                // No destructive fallback is configured, so opening a database whose stored
                // version FirstMigration and SecondMigration cannot bring to the current schema
                // makes Room throw. Any schema bump needs its migration added to this list.
                14 -> {

                    Room.databaseBuilder(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            this.instance.appModule
                        ),
                        OnlineDatabase::class.java,
                        "onlineDatabase"
                    ).addMigrations(FirstMigration, SecondMigration).build() as T

                }
                // The remote article source wraps the XML-based article service from 16.
                15 -> {
                    OnlineArticleRemoteDataSource(
                        onlineArticleService = this.instance.onlineArticleServiceProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }

                16 -> {
                    this.instance.tikXmlRetrofitProvider.get().create(OnlineArticleService::class.java) as T
                }
                17 -> {
                    val converterFactory = TikXmlConverterFactory.create(ThemeUtils.createTikXml())
                    val baseUrl = Uri.Builder()
                        .scheme("https")
                        .authority(AppConfig.onlineArticlesHost)
                        .build()
                        .toString()
                    Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(converterFactory)
                        .addCallAdapterFactory(ResponseCallAdapterFactory())
                        .build() as T
                }
                // Parsing runs on the default dispatcher and network calls run on the IO
                // dispatcher, both over the shared Apollo client.
                18 -> {
                    OnlineBookmarkRemoteDataSource(
                        apolloClient = this.instance.apiClientProvider.get(),
                        defaultDispatcher =  ThemeUtils.getDefaultDispatcher(),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }
                // Only the server URL is configured, so the Apollo client uses its own default
                // HTTP engine, without the token interceptor from 32.
                19 -> {
                    val url = AppConfig.bookmarksServerUrl
                    val builder = ApolloClient.builder()
                    builder.serverUrl(url)
                    builder.build() as T
                }
                // The bookmark local source receives the ArticleStore DAO (21) from the same
                // database as the article DAO.
                20 -> {
                    OnlineBookmarkLocalDataSource(
                        onlineBookmarksDao = this.instance.articleStoreProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }
                21 -> {
                    this.instance.onlineDatabaseProvider.get().getArticleStore() as T
                }
                // This factory is used by the worker factory map in injectApp, keyed by the
                // SyncPurchasesWithSSOWork class name.
                22 -> {
                    object : WorkerAssistedFactory<ListenableWorker> {
                        override fun create(
                            context: Context,
                            workerParameters: WorkerParameters,
                        ): ListenableWorker {
                            // Each worker gets a fresh ParseBuyOptionsUseCase, while the SSO
                            // service and CookieSetter are the shared DoubleCheck instances.
                            return SyncPurchasesWithSSOWork(
                                context,
                                workerParameters,
                                this@ProviderSwitch.instance.ssoServiceProvider.get(),
                                ParseBuyOptionsUseCase(ThemeUtils.getDefaultDispatcher()),
                                this@ProviderSwitch.instance.cookieSetterProvider.get(),
                                ThemeUtils.getIoDispatcher()
                            )
                        }
                    } as T
                }
                23 -> {
                    this.instance.ssoRetrofitProvider.get().create(SSOService::class.java) as T
                }
                // No call adapter factory is added here, unlike 6 and 17, so SSOService methods
                // must use return types that Retrofit supports by default.
                24 -> {
                    val httpClient = this.instance.p4pHttpClientProvider.get()
                    val converterFactory = ThemeUtils.createConverterFactory()
                    Retrofit.Builder()
                        .baseUrl(AppConfig.ssoBaseUrl)
                        .client(httpClient)
                        .addConverterFactory(converterFactory)
                        .build() as T
                }
                // The Application is cast to App, which throws ClassCastException for any other
                // Application subclass. The client is built with the basic-auth user and password
                // from AppConfig.
                25 -> {
                    (ApplicationContextModule_ProvideApplicationFactory.provideApplication(this.instance.appModule) as App)
                        .p4pHttp.getBasicAuthClient(AppConfig.basicAuthUser, AppConfig.basicAuthPassword) as T

                }
                26 -> {
                    CookieSetter() as T
                }
                27 -> {
                    HtmlPageSource(ThemeUtils.createTikXml()) as T
                }
                28 -> {
                    AppEventManager() as T
                }
                // The Plenigo service proxy is created once from the Plenigo Retrofit and cached.
                29 -> {
                     this.instance.plenigoRetrofitProvider.get().create(PlenigoService::class.java) as T
                }
                // Like 24, this adds no call adapter factory, so PlenigoService is also limited to
                // Retrofit's default return types.
                30 -> {
                    val converterFactory = ThemeUtils.createConverterFactory()
                    val okHttpClient = this.instance.okHttpClientProvider.get()
                    Retrofit.Builder()
                        .baseUrl(AppConfig.plenigoBaseUrl)
                        .addConverterFactory(converterFactory)
                        .client(okHttpClient)
                        .build() as T
                }
                // addInterceptor registers an application interceptor, which runs once per call
                // before redirects and retries.
                31 -> {
                    val builder = OkHttpClient.Builder()
                    builder.addInterceptor(this.instance.headerInterceptorProvider.get())
                    builder.build() as T
                }
                // Wrapped in DoubleCheck like the others, so one interceptor serves every client.
                32 -> {
                    TokenInterceptor.INSTANCE as T
                }
                33 -> {
                    ActivityTracker() as T
                }
                // The tracker receives the application Context and a settings store from
                // createSettingsStore.
                34 -> {
                    AnalyticsTracker2(
                        ApplicationContextModule_ProvideContextFactory.provideContext(this.instance.appModule), createSettingsStore(this.instance)
                    ) as T
                }
                // Building this resolves ExternalAboStatusUseCase (36) and the shared scope (8)
                // first.
                35 -> {
                    DeepLinksManager(
                         ApplicationContextModule_ProvideContextFactory.provideContext(this.instance.appModule),
                        this.instance.externalAboStatusUseCaseProvider.get(),
                        this.instance.applicationScopeProvider.get()
                    ) as T
                }
                // This branch passes the Application object itself rather than the Context, along
                // with the access policy and the main-immediate dispatcher.
                36 -> {
                    ExternalAboStatusUseCase(
                         ApplicationContextModule_ProvideApplicationFactory.provideApplication(this.instance.appModule), ThemeUtils.getNpgAccessPolicy(),
                           ThemeUtils.getMainImmediateDispatcher()
                    ) as T
                }
                // apiParams is read from App.get() once, when the manager is first created, and is
                // not re-read afterwards.
                37 -> {
                    ConsentManager(
                        this.instance.dataCollectionManagerProvider.get(),
                        this.instance.notificationManagerProvider.get(),
                        this.instance.analyticsTrackerProvider.get(),
                        App.get().apiParams
                    ) as T
                }
                38 -> {
                    DataCollectionManager() as T
                }
                // The notification dispatcher comes from App.get() at first creation, in the same
                // way as the policies in branch 7.
                39 ->{
                    PushManager(
                        ApplicationContextModule_ProvideContextFactory.provideContext(this.instance.appModule),
                        App.get().notificationDispatcher
                    ) as T
                }
                40 -> {
                    OnlineFontSizeRepository(
                        preferenceStorage = createSettingsStore(this.instance),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }
                // The three mapping use cases are new objects built only for this view model. The
                // issues repository (42) and this branch both take id 7, so they share one
                // AppSettingsRepository.
                41 ->{
                    IssuesViewModel(
                        issuesRepository = this.instance.issueRepositoryProvider.get(),
                        parseSollazoCodesUseCase = WeeklyMappingUseCase(ThemeUtils.getDefaultDispatcher()),
                        parseRegionUrlsUseCase = RegionsMappingUseCase(ThemeUtils.getDefaultDispatcher()),
                        onlineRegionsUseCase = ParseRegionMappingUseCase(ThemeUtils.getDefaultDispatcher()),
                        defaultDispatcher = ThemeUtils.getDefaultDispatcher(), preferenceStorage = createSettingsStore(this.instance),
                        appSettingsRepository = this.instance.appRepositoryProvider.get() ) as T
                }
                // The repository uses the shared scope for work that outlives callers, the IO
                // dispatcher for loading and the default dispatcher for processing.
                42 ->{
                    IssuesRepository(this.instance.appRepositoryProvider.get(),
                        this.instance.applicationScopeProvider.get(), ThemeUtils.getIoDispatcher(),
                        ThemeUtils.getDefaultDispatcher()) as T
                }
                43 -> {
                    HtmlFontSizeRepository(
                        preferenceStorage = createSettingsStore(this.instance),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }
                // AboRepository shares the CookieSetter from 26 with the sync workers and the
                // tracker from 34 with ConsentManager.
                44 -> {
                    AboRepository(
                        ApplicationContextModule_ProvideContextFactory.provideContext(this.instance.appModule),
                        ThemeUtils.getNpgAccessPolicy(),
                        this.instance.cookieSetterProvider.get(),
                        this.instance.analyticsTrackerProvider.get()
                    ) as T
                }
                // It takes the same kinds of arguments as createAutoArticleOpenUseCase but builds
                // AutoIssueOpenUseCase, and here the instance is cached by DoubleCheck.
                45 -> {
                    AutoIssueOpenUseCase(
                        issueActionPolicy = ThemeUtils.getIssueActionPolicy(),
                        externalScope = this.instance.applicationScopeProvider.get(),
                        mainDispatcher = ThemeUtils.getMainImmediateDispatcher(),
                        defaultDispatcher = ThemeUtils.getDefaultDispatcher()
                    ) as T
                }
                // The Apollo client reaches this repository twice: directly, and inside the remote
                // source from 18. Both paths return the same instance.
                46 -> {
                    OnlineBookmarksRepository(
                        localDataSource = this.instance.onlineBookmarkLocalDataSourceProvider.get(),
                        remoteDataSource = this.instance.bookmarkRemoteProvider.get(),
                        apolloClient = this.instance.apiClientProvider.get(),
                        externalAboRepository = this.instance.aboRepositoryProvider.get(),
                        applicationContext = ApplicationContextModule_ProvideContextFactory.provideContext(this.instance.appModule),
                        ioDispatcher = ThemeUtils.getIoDispatcher(),
                        externalScope = this.instance.applicationScopeProvider.get()
                    ) as T
                }
                // BookmarksRepository shares AboRepository (44) with OnlineBookmarksRepository.
                47 -> {
                    BookmarksRepository(bookmarksPolicy = ThemeUtils.getBookmarksPolicy(),
                        externalAboRepository = this.instance.aboRepositoryProvider.get(),
                        externalScope = this.instance.applicationScopeProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }
                48 -> {
                    ShareArticleUrlUseCase(
                        p4pService = this.instance.p4pServiceProvider.get(),
                        sharedPreferences = this.instance.sharingUrlsPreferencesProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher(),
                        mainDispatcher = ThemeUtils.getMainImmediateDispatcher()
                    ) as T
                }
                // The P4P service is created from the same default Retrofit (6) as the navigation
                // service, so it uses that Retrofit's base URL and call adapter.
                49 ->{

                    this.instance.defaultRetrofitProvider.get().create(P4PService::class.java) as T
                }
                // Sharing URLs are kept in their own preferences file, apart from the app-data
                // file in 3, so clearing one file does not touch the other.
                50 -> {
                    ApplicationContextModule_ProvideContextFactory.provideContext(this.instance.appModule).getSharedPreferences(
                        "net.netzindianer.lr.SP_SHARING_URLS",
                        Context.MODE_PRIVATE
                    ) as T
                }
                51 -> {
                    HelloMessagesRepository(
                        preferenceStorage = createSettingsStore(this.instance),
                        externalScope = this.instance.applicationScopeProvider.get(),
                        ioDispatcher = ThemeUtils.getIoDispatcher()
                    ) as T
                }
                // ThemePreferences receives both a store from createSettingsStore and the app-data
                // SharedPreferences from 3.
                52 -> {
                    ThemePreferences(
                        preferenceStorage = createSettingsStore(this.instance),
                        ioDispatcher = ThemeUtils.getIoDispatcher(),
                        sharedPreferences = this.instance.appPreferencesProvider.get()
                    ) as T
                }
                // Because of the DoubleCheck wrapper, any state this view model keeps is shared by
                // every screen that injects it.
                53 -> {
                    ReaderSearchViewModel() as T
                }
                // This pulls the issue, access and bookmarks policies from ThemeUtils, together
                // with the shared scope and a use case built once through the companion helper.
                54 -> {
                    ArticleCallback(
                        issueActionPolicy =   ThemeUtils.getIssueActionPolicy(),
                        accessPolicy =  ThemeUtils .getNpgAccessPolicy(),
                        autoArticleOpenUseCase = ApplicationComponent.createAutoArticleOpenUseCase(this.instance),
                        externalScope = this.instance.applicationScopeProvider.get(),
                        bookmarksPolicy = ThemeUtils .getBookmarksPolicy()
                    ) as T
                }
                else -> throw AssertionError(id)
            }
        }
    }

    /**
     * Passing this component lets child service components resolve these application-level
     * providers.
     */
    override fun serviceComponentBuilder(): dagger.hilt.android.internal.builders.ServiceComponentBuilder {
        return ServiceComponentBuilder(component, null)
    }

    /**
     * As with services, retained components receive this component as their parent for
     * application-level bindings.
     */
    override fun retainedComponentBuilder(): dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
        return ActivityRetainedComponentBuilder(component, null)
    }

    /**
     * Field injection for the application object. get() is called here for pagesMapFactory,
     * appNavigator, externalScope and activitiesManager, so those objects are built during
     * injection. The other three fields receive the providers wrapped instead.
     */
    override fun injectApp(injectedApp: NPGApp) {
        injectedApp.let {
            // The map keys must equal the workers' fully qualified class names, because the Hilt
            // worker factory looks up the creator by that name. Renaming or moving a worker class
            // without updating its key leaves that worker without a factory.
            it.workerFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(
                ImmutableMap.of<String, Provider<*>>(
                    "com.obnomex.app.data.workers.LoadOnlineDataWork",
                    this.onlineDataWorkerFactoryProvider,
                    "com.obnomex.app.data.workers.SyncPurchasesWithSSOWork",
                    this.syncPurchasesWorkerFactoryProvider
                )
            )
            it.pagesMapFactory = this.xmlParserProvider.get()
            it.appNavigator = this.appManagerProvider.get()
            it.externalScope = this.applicationScopeProvider.get()
            // DoubleCheck.lazy defers building the SSO service, and with it the SSO Retrofit and
            // the basic-auth client, until the application first calls get() on this Lazy.
            it.bookmarkRepositoryProvider = DoubleCheck.lazy(this.ssoServiceProvider)
            // The Plenigo service, its Retrofit, its OkHttpClient and the token interceptor are
            // likewise built only on the Lazy's first get().
            it.bookmarkCloudProvider = DoubleCheck.lazy(this.plenigoServiceProvider)
            // The store is made with the same DataStoreHolder call that createSettingsStore uses,
            // but without going through that helper.
            it.preferenceStorage = DataStoreHolder.createRepository(ApplicationContextModule_ProvideContextFactory.provideContext(
                this.appModule))
            it.activitiesManager = this.activityTrackerProvider.get()
            // The analytics tracker is deferred in the same way, and it resolves to the same
            // instance that ConsentManager and AboRepository receive.
            it.trackingManager = DoubleCheck.lazy(this.analyticsTrackerProvider)
        }
    }

    /**
     * Returning an empty set supplies no value for this Hilt option, so Hilt falls back to its
     * default behaviour.
     */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> {
        return ImmutableSet.of()
    }

}
