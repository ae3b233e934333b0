/*
 * Builds the view models for one scope: each view model class name maps to a provider that
 * constructs that view model on demand from appComponent, viewModelComponent and the single
 * SavedStateHandle passed in. Every provider is the same SwitchingProvider class told apart by an
 * integer id, and its get() switches on that id and calls back into this factory's private
 * helpers, which build new use cases on every call. Only id 7, the ViewRegistry, is wrapped in
 * DoubleCheck, so MainViewModel, HtmlReaderViewModel and WebViewModel built by one factory share
 * one ViewRegistry while everything else is new per get(). Providers are created during
 * construction, but get() should only be called once the constructor has finished.
 */
package com.obnomex.app

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.common.collect.ImmutableMap
import com.obnomex.app.epaper.archive.ArchiveViewModel
import com.obnomex.app.epaper.buy.BuyViewModel
import com.obnomex.app.epaper.home.EpaperHomeViewModel
import com.obnomex.app.epaper.reader.htmlreader.ui.articles.contextmenu.HtmlContextMenuViewModel
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlDrawerViewModel
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel
import com.obnomex.app.epaper.reader.pdfarticle.ui.PdfContextMenuViewModel
import com.obnomex.app.epaper.reader.pdfarticle.viewmodel.PdfArticleViewModel
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfMediaViewModel
import com.obnomex.app.actions.AppStartup
import com.obnomex.app.main.base.MainViewModel
import com.obnomex.app.main.bookmarks.BookmarksViewModel
import com.obnomex.app.main.common.notloggedin.viewmodel.NotLoggedInViewModel
import com.obnomex.app.main.common.tutorial.viewmodel.TutorialViewModel
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.main.splash.SplashViewModel
import com.obnomex.app.managers.DeleteModeManager
import com.obnomex.app.managers.ViewRegistry
import com.obnomex.app.online.article.OnlineArticleViewModel
import com.obnomex.app.online.article.ui.contextmenu.OnlineContextMenuViewModel
import com.obnomex.app.online.home.OnlineHomeViewModel
import com.obnomex.app.online.recommendations.RecommendationsViewModel
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.usecases.pdfarticle.ToggleAvBookmarkUseCase
import com.obnomex.app.usecases.issue.BuyIssueUseCase
import com.obnomex.app.usecases.issue.HandleIssueClickUseCase
import com.obnomex.app.usecases.issue.RemoveIssuesUseCase
import com.obnomex.app.k0.sorting.GroupArticlesUseCase
import com.obnomex.app.k0.sorting.SortArticlesUseCase
import com.obnomex.app.k0.settings.FeedbackUseCase
import com.obnomex.app.k0.settings.LogoutUseCase
import com.obnomex.app.k0.settings.SetCurrentAppSectionUseCase
import com.obnomex.app.k0.settings.SetCurrentIssueTypeUseCase
import com.obnomex.app.k0.settings.SetCurrentRegionUseCase
import com.obnomex.app.usecases.navigation.WebViewNavigator
import com.obnomex.p4p.core.App
import app.theme.util.ThemeUtils
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory
import dagger.internal.DoubleCheck
import javax.inject.Provider

/**
 * The suppression covers the "as T" and "as Provider<ViewModel>" casts, which generic erasure
 * leaves unchecked at runtime, so an id paired with the wrong Provider type compiles and only
 * fails with ClassCastException where the result is used as its declared type.
 */
@Suppress("UNCHECKED_CAST")
internal class ViewModelFactory(
    private val appComponent: ApplicationComponent,
    private val viewModelComponent: AppComponentImpl,
    private val savedStateHandle: SavedStateHandle
) : ViewModelComponentBase() {
    
    /**
     * Handed to every SwitchingProvider so that get() can reach the private helpers,
     * savedStateHandle and viewRegistryProvider; the providers only store it during construction,
     * and a get() made before the constructor finished could find viewRegistryProvider, declared
     * further down, still unset.
     */
    private val self: ViewModelFactory = this
    
    /**
     * Each id must equal its branch in SwitchingProvider.get(); swapping two ids here would still
     * compile and fail at the cast. Every get() on these bare providers builds a new instance.
     */
    private val archiveProvider: Provider<ArchiveViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 0)
    private val bookmarksProvider: Provider<BookmarksViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 1)
    private val buyProvider: Provider<BuyViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 2)
    private val epaperHomeProvider: Provider<EpaperHomeViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 3)
    private val htmlContextMenuProvider: Provider<HtmlContextMenuViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 4)
    private val htmlDrawerProvider: Provider<HtmlDrawerViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 5)
    private val htmlReaderProvider: Provider<HtmlReaderViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 6)
    // One instance per view model component
    private val viewRegistryProvider: Provider<ViewRegistry> = DoubleCheck.provider(SwitchingProvider<ViewRegistry>(appComponent, viewModelComponent, self, 7))
    /**
     * View model ids carry on at 8 after the ViewRegistry's 7, so the view model ids are not
     * contiguous.
     */
    private val mainViewModelProvider: Provider<MainViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 8)
    private val notLoggedInViewModelProvider: Provider<NotLoggedInViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 9)
    private val onBoardingViewModelProvider: Provider<OnBoardingViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 10)
    private val onlineArticleViewModelProvider: Provider<OnlineArticleViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 11)
    private val onlineContextMenuViewModelProvider: Provider<OnlineContextMenuViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 12)
    private val onlineHomeViewModelProvider: Provider<OnlineHomeViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 13)
    private val pdfArticleViewModelProvider: Provider<PdfArticleViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 14)
    private val pdfContextMenuViewModelProvider: Provider<PdfContextMenuViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 15)
    private val pdfDrawerViewModelProvider: Provider<PdfDrawerViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 16)
    private val pdfMediaViewModelProvider: Provider<PdfMediaViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 17)
    private val recommendationsViewModelProvider: Provider<RecommendationsViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 18)
    private val settingsViewModelProvider: Provider<SettingsViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 19)
    private val splashViewModelProvider: Provider<SplashViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 20)
    private val tutorialViewModelProvider: Provider<TutorialViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 21)
    private val webViewModelProvider: Provider<WebViewModel> = SwitchingProvider(appComponent, viewModelComponent, self, 22)
    
    /**
     * Builds a new RemoveIssuesUseCase and DeleteModeManager on each call; only ArchiveViewModel
     * (id 0) uses it, so each archive view model gets its own manager, built with appComponent's
     * application scope.
     */
    private fun deleteModeManager() = DeleteModeManager(RemoveIssuesUseCase(ApplicationComponent.createSettingsStore(appComponent), ThemeUtils.getUserIssuesPolicy(), ThemeUtils.getIoDispatcher(), ThemeUtils.getDefaultDispatcher()), appComponent.applicationScopeProvider.get())
    
    /**
     * Called for both id 0 and id 3, so ArchiveViewModel and EpaperHomeViewModel each receive a
     * separate HandleIssueClickUseCase, though both are built from the same appComponent issue
     * repository and auto-open providers.
     */
    private fun handleIssueClickUseCase() = HandleIssueClickUseCase(ThemeUtils.getIssueActionPolicy(), appComponent.issueRepositoryProvider.get(), appComponent.autoIssueOpenUseCaseProvider.get(), ThemeUtils.getDefaultDispatcher(), ThemeUtils.getMainImmediateDispatcher())
    
    /**
     * Also used by ids 0 and 3; each call makes a new use case over
     * createSettingsStore(appComponent), the analytics tracker and the IO dispatcher.
     */
    private fun setCurrentIssueTypeUseCase() = SetCurrentIssueTypeUseCase(ApplicationComponent.createSettingsStore(appComponent), appComponent.analyticsTrackerProvider.get(), ThemeUtils.getIoDispatcher())
    
    /**
     * Used by BuyViewModel, NotLoggedInViewModel and SettingsViewModel (ids 2, 9 and 19), each
     * getting its own navigator built from appManagerProvider.get().
     */
    private fun webViewNavigator() = WebViewNavigator(appComponent.appManagerProvider.get())
    
    /**
     * Only BuyViewModel (id 2) uses this, and it takes the same applicationScopeProvider result
     * that BuyViewModel also receives directly.
     */
    private fun buyIssueUseCase() = BuyIssueUseCase(ThemeUtils.getNpgAccessPolicy(), ThemeUtils.getUserIssuesPolicy(), appComponent.autoIssueOpenUseCaseProvider.get(), appComponent.applicationScopeProvider.get(), ThemeUtils.getDefaultDispatcher(), appComponent.analyticsTrackerProvider.get())
    
    /**
     * Used by ids 3, 10 and 19. For OnBoardingViewModel (id 10) this means createSettingsStore is
     * called three times for one view model: here, in setCurrentAppSectionUseCase and directly in
     * its own argument list.
     */
    private fun setCurrentRegionUseCase() = SetCurrentRegionUseCase(ApplicationComponent.createSettingsStore(appComponent), ThemeUtils.getIoDispatcher())
    
    /**
     * Used by ids 10 and 19 only, each time as a new instance.
     */
    private fun setCurrentAppSectionUseCase() = SetCurrentAppSectionUseCase(ApplicationComponent.createSettingsStore(appComponent), ThemeUtils.getIoDispatcher())
    
    /**
     * Ids 14 and 17 call both this and sortArticlesUseCase and also pass
     * contentListHolderProvider.get() themselves, so the view model and both use cases each
     * receive whatever that provider returns on its own call.
     */
    private fun groupArticlesUseCase() = GroupArticlesUseCase(viewModelComponent.contentListHolderProvider.get(), ThemeUtils.getDefaultDispatcher())
    
    /**
     * Built the same way as groupArticlesUseCase and always requested right after it, in ids 14
     * and 17.
     */
    private fun sortArticlesUseCase() = SortArticlesUseCase(viewModelComponent.contentListHolderProvider.get(), ThemeUtils.getDefaultDispatcher())
    
    /**
     * Only SettingsViewModel (id 19) uses this; it runs on the main-immediate dispatcher instead
     * of the IO one used by the settings-store use cases.
     */
    private fun logoutUseCase() = LogoutUseCase(ThemeUtils.getNpgAccessPolicy(), ThemeUtils.getMainImmediateDispatcher(), appComponent.analyticsTrackerProvider.get())
    
    /**
     * Reads App's request parameters and model when a SettingsViewModel is built, not when the
     * factory is created.
     */
    private fun feedbackUseCase() = FeedbackUseCase(ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule), App.get().apiParams, App.get().coreModel, ThemeUtils.getNpgAccessPolicy(), appComponent.appManagerProvider.get(), appComponent.notificationManagerProvider.get())
    
    // Maps each view model's class name to its provider
    override fun getHiltViewModelMap(): Map<String, Provider<ViewModel>> {
        // The expected size counts only the 22 view models. ViewRegistry (id 7) has no entry
        // here, so providers 0 to 22 give 22 entries. Adding a view model means id 23, a new
        // branch in get(), a new entry here and a size of 23.
        val builder = ImmutableMap.builderWithExpectedSize<String, Provider<ViewModel>>(22)
        // Keys are fully qualified class names and must match the view model's real name exactly;
        // a misspelt or stale key leaves that view model without a provider in the returned map.
        builder.put("com.obnomex.app.epaper.archive.ArchiveViewModel", archiveProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.main.bookmarks.BookmarksViewModel", bookmarksProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.buy.BuyViewModel", buyProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.home.EpaperHomeViewModel", epaperHomeProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.reader.htmlreader.ui.articles.contextmenu.HtmlContextMenuViewModel", htmlContextMenuProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlDrawerViewModel", htmlDrawerProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel", htmlReaderProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.main.base.MainViewModel", mainViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.main.common.notloggedin.viewmodel.NotLoggedInViewModel", notLoggedInViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel", onBoardingViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.online.article.OnlineArticleViewModel", onlineArticleViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.online.article.ui.contextmenu.OnlineContextMenuViewModel", onlineContextMenuViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.online.home.OnlineHomeViewModel", onlineHomeViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.reader.pdfarticle.viewmodel.PdfArticleViewModel", pdfArticleViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.reader.pdfarticle.ui.PdfContextMenuViewModel", pdfContextMenuViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel", pdfDrawerViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfMediaViewModel", pdfMediaViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.online.recommendations.RecommendationsViewModel", recommendationsViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.main.settings.SettingsViewModel", settingsViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.main.splash.SplashViewModel", splashViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.main.common.tutorial.viewmodel.TutorialViewModel", tutorialViewModelProvider as Provider<ViewModel>)
        builder.put("com.obnomex.app.online.web.WebViewModel", webViewModelProvider as Provider<ViewModel>)
        // ImmutableMap's build() throws IllegalArgumentException when two puts use the same key,
        // so a copied line with an unchanged name fails on the first call instead of overwriting.
        // A new map is built on every call, but the providers inside it are the same fields each
        // time.
        return builder.build()
    }
    
    // Creates the view model or dependency selected by id
    private class SwitchingProvider<T>(
        private val appComponent: ApplicationComponent,
        private val viewModelComponent: AppComponentImpl,
        private val factory: ViewModelFactory, 
        private val id: Int
    ) : Provider<T> {
        
        /**
         * Each branch calls constructors directly, so each get() returns a new object and resolves
         * all its dependencies again; for example, get() on the id 19 provider builds a new
         * LogoutUseCase, WebViewNavigator, FeedbackUseCase, SetCurrentAppSectionUseCase and
         * SetCurrentRegionUseCase before constructing SettingsViewModel.
         */
        override fun get(): T = when (id) {
            // The DeleteModeManager, HandleIssueClickUseCase and SetCurrentIssueTypeUseCase all
            // come from factory helpers, so two ArchiveViewModels from one factory do not share
            // them.
            0 -> ArchiveViewModel(factory.deleteModeManager(), appComponent.issueRepositoryProvider.get(), appComponent.appRepositoryProvider.get(), factory.handleIssueClickUseCase(), factory.setCurrentIssueTypeUseCase(), ApplicationComponent.createGlideRequestManager(appComponent)) as T
            // Gets the factory's single savedStateHandle; ids 1, 2, 6, 11, 14 and 22 all receive
            // that same handle when built by this factory.
            1 -> BookmarksViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule), appComponent.appManagerProvider.get(), appComponent.bookmarkRepositoryProvider.get(), appComponent.applicationScopeProvider.get(), appComponent.aboRepositoryProvider.get(), appComponent.deepLinksManagerProvider.get(), factory.savedStateHandle) as T
            2 -> BuyViewModel(ThemeUtils.getNpgAccessPolicy(), factory.webViewNavigator(), factory.buyIssueUseCase(), appComponent.issuesViewModelProvider.get(), factory.savedStateHandle, appComponent.applicationScopeProvider.get(), appComponent.appRepositoryProvider.get()) as T
            3 -> EpaperHomeViewModel(appComponent.issueRepositoryProvider.get(), factory.handleIssueClickUseCase(), factory.setCurrentRegionUseCase(), factory.setCurrentIssueTypeUseCase(), ApplicationComponent.createGlideRequestManager(appComponent), appComponent.appRepositoryProvider.get(), appComponent.issuesViewModelProvider.get()) as T
            4 -> HtmlContextMenuViewModel(appComponent.htmlFontSizeRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule)) as T
            // Takes its media repository from the same
            // viewModelComponent.htmlMediaRepositoryProvider that HtmlReaderViewModel (id 6) uses.
            5 -> HtmlDrawerViewModel(viewModelComponent.htmlMediaRepositoryProvider.get(), ThemeUtils.getDefaultDispatcher()) as T
            // App.get().storageProvider is read when the reader is built. The ToggleAvBookmarkUseCase is
            // created new for this instance only.
            6 -> HtmlReaderViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule), appComponent.appManagerProvider.get(), ThemeUtils.getUserIssuesPolicy(), App.get().storageProvider, viewModelComponent.htmlMediaRepositoryProvider.get(), appComponent.bookmarksRepositoryProvider.get(), appComponent.aboRepositoryProvider.get(), ToggleAvBookmarkUseCase(ThemeUtils.getBookmarksManager(), ThemeUtils.getIoDispatcher()), appComponent.shareArticleUrlUseCaseProvider.get(), factory.viewRegistryProvider.get(), appComponent.htmlFontSizeRepositoryProvider.get(), appComponent.issueRepositoryProvider.get(), appComponent.analyticsTrackerProvider.get(), ThemeUtils.getIoDispatcher(), ApplicationComponent.createMobileDataHint(appComponent), factory.savedStateHandle) as T
            // Only the DoubleCheck-wrapped provider uses id 7, so this runs at most once per
            // factory. A bare SwitchingProvider with id 7 would hand out a separate ViewRegistry
            // on each call.
            7 -> ViewRegistry() as T
            // The cast throws ClassCastException if the app's init policy is null or any type
            // other than AppStartup. Through viewRegistryProvider this view model shares
            // one ViewRegistry with the HTML reader and web view models built by the same
            // factory.
            8 -> MainViewModel(appComponent.appManagerProvider.get(), appComponent.aboRepositoryProvider.get(), factory.viewRegistryProvider.get(), appComponent.analyticsTrackerProvider.get(), appComponent.deepLinksManagerProvider.get(), appComponent.helloMessagesRepositoryProvider.get(), App.get().appLifecycle as AppStartup) as T
            // The navigator is built new for this instance, as it is in ids 2 and 19.
            9 -> NotLoggedInViewModel(factory.webViewNavigator()) as T
            // Gets its region and app-section use cases from the same helpers SettingsViewModel
            // (id 19) uses, each built anew for this instance.
            10 -> OnBoardingViewModel(appComponent.notificationManagerProvider.get(), appComponent.appManagerProvider.get(), factory.setCurrentRegionUseCase(), factory.setCurrentAppSectionUseCase(), ApplicationComponent.createSettingsStore(appComponent), appComponent.aboRepositoryProvider.get(), appComponent.analyticsTrackerProvider.get(), ThemeUtils.getIoDispatcher(), appComponent.issuesViewModelProvider.get(), appComponent.appRepositoryProvider.get()) as T
            11 -> OnlineArticleViewModel(appComponent.onlineArticleRepositoryProvider.get(), appComponent.onlineFontSizeRepositoryProvider.get(), appComponent.bookmarkRepositoryProvider.get(), appComponent.aboRepositoryProvider.get(), appComponent.appManagerProvider.get(), appComponent.analyticsTrackerProvider.get(), factory.savedStateHandle, appComponent.applicationScopeProvider.get(), ThemeUtils.getDefaultDispatcher(), ThemeUtils.getIoDispatcher(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule), ApplicationComponent.createMobileDataHint(appComponent)) as T
            12 -> OnlineContextMenuViewModel(appComponent.onlineFontSizeRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule)) as T
            13 -> OnlineHomeViewModel(appComponent.onlineDataRepositoryProvider.get()) as T
            // Like id 6, builds its own ToggleAvBookmarkUseCase inline instead of through a
            // helper, so each PDF article view model holds a separate one.
            14 -> PdfArticleViewModel(factory.groupArticlesUseCase(), factory.sortArticlesUseCase(), ToggleAvBookmarkUseCase(ThemeUtils.getBookmarksManager(), ThemeUtils.getIoDispatcher()), appComponent.shareArticleUrlUseCaseProvider.get(), appComponent.bookmarksRepositoryProvider.get(), viewModelComponent.contentListHolderProvider.get(), appComponent.htmlFontSizeRepositoryProvider.get(), appComponent.aboRepositoryProvider.get(), appComponent.appManagerProvider.get(), appComponent.themePreferencesProvider.get(), appComponent.analyticsTrackerProvider.get(), ApplicationComponent.createMobileDataHint(appComponent), factory.savedStateHandle, ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule)) as T
            15 -> PdfContextMenuViewModel(appComponent.htmlFontSizeRepositoryProvider.get(), appComponent.themePreferencesProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.appModule)) as T
            // Takes contentListHolderProvider.get() like ids 14 and 17 but builds no grouping or
            // sorting use case of its own.
            16 -> PdfDrawerViewModel(viewModelComponent.contentListHolderProvider.get(), appComponent.readerSearchViewModelProvider.get(), ThemeUtils.getDefaultDispatcher()) as T
            17 -> PdfMediaViewModel(factory.groupArticlesUseCase(), factory.sortArticlesUseCase(), viewModelComponent.contentListHolderProvider.get()) as T
            18 -> RecommendationsViewModel(appComponent.aboRepositoryProvider.get()) as T
            // Pulls in five helper-built use cases, more than any other branch; the three branches
            // next in line (ids 0, 3 and 10) use three or two.
            19 -> SettingsViewModel(appComponent.appManagerProvider.get(), ThemeUtils.getNpgAccessPolicy(), factory.logoutUseCase(), factory.webViewNavigator(), factory.feedbackUseCase(), factory.setCurrentAppSectionUseCase(), factory.setCurrentRegionUseCase(), appComponent.appRepositoryProvider.get(), appComponent.notificationManagerProvider.get(), appComponent.applicationScopeProvider.get(), appComponent.aboRepositoryProvider.get(), appComponent.onlineDataRepositoryProvider.get(), appComponent.issuesViewModelProvider.get()) as T
            // Its single dependency comes from viewModelComponent rather than appComponent, as in
            // ids 5, 16 and part of 6, 14 and 17.
            20 -> SplashViewModel(viewModelComponent.appStartupManagerProvider.get()) as T
            // TutorialViewModel and MainViewModel (id 8) both take their messages repository from
            // helloMessagesRepositoryProvider.get().
            21 -> TutorialViewModel(appComponent.helloMessagesRepositoryProvider.get()) as T
            // Receives the same ViewRegistry as the main and HTML reader view models built by
            // this factory.
            22 -> WebViewModel(appComponent.appRepositoryProvider.get(), factory.viewRegistryProvider.get(), appComponent.issuesViewModelProvider.get(), factory.savedStateHandle, appComponent.aboRepositoryProvider.get()) as T
            else -> throw AssertionError(id)
        }
    }
}
