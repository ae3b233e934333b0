/*
 * Fills the fields of each fragment type reachable through the fragment component. Shared objects
 * are read from singletonComponent's providers at the moment of injection, and network policy
 * comes from the static ThemeUtils.getNetworkPolicy(). Three private factory methods build a new
 * web view client on every call, while the two puzzle screens build their clients inline, each
 * with its own argument order. View-model factory requests go up to appComponent. The overrides
 * with empty bodies give their fragments nothing from this component.
 */
package com.obnomex.app;

import androidx.fragment.app.Fragment;

import app.theme.util.ThemeUtils;

import com.obnomex.app.epaper.archive.ui.DeleteModeDialog;
import com.obnomex.app.epaper.archive.ui.SettingsDialog;
import com.obnomex.app.epaper.archive.ui.ArchiveFragment;
import com.obnomex.app.epaper.buy.ui.BuyDialogFragment;
import com.obnomex.app.epaper.buy.ui.BuyRegionDialogFragment;
import com.obnomex.app.epaper.tts.options.TtsOptionsDialog;
import com.obnomex.app.epaper.home.ui.DateSelectorDialogFragment;
import com.obnomex.app.epaper.home.ui.EpaperHomeFragment;
import com.obnomex.app.epaper.home.ui.SollazoBlockerFragment;
import com.obnomex.app.epaper.home.ui.SollazoFragment;
import com.obnomex.app.epaper.puzzle.ui.PuzzleFragment;
import com.obnomex.app.epaper.puzzle.ui.PuzzleOverviewFragment;
import com.obnomex.app.epaper.puzzle.ui.PuzzleSingleDialogFragment;
import com.obnomex.app.epaper.reader.htmlreader.ui.articles.HtmlArticleFragment;
import com.obnomex.app.epaper.reader.htmlreader.ui.articles.HtmlArticlesFragment;
import com.obnomex.app.epaper.reader.htmlreader.ui.drawer.HtmlDrawerFragment;
import com.obnomex.app.epaper.reader.htmlreader.ui.resorts.HtmlResortsFragment;
import com.obnomex.app.epaper.reader.htmlreader.ui.resorts.HtmlResortFragment;
import com.obnomex.app.epaper.reader.pdfreader.ui.ThumbnailsDialogFragment;
import com.obnomex.app.epaper.reader.pdfreader.ui.AdBannerFragment;
import com.obnomex.app.epaper.reader.pdfreader.ui.drawer.PdfDrawerFragment;
import com.obnomex.app.epaper.reader.pdfreader.ui.drawer.PdfSearchResultsFragment;
import com.obnomex.app.epaper.tmgs.ui.NPGTMGSBookmarksFragment;
import com.obnomex.app.epaper.tmgs.ui.NPGTMGSSearchFragment;
import com.obnomex.app.epaper.web.links.AppLinkWebClient;
import com.obnomex.app.epaper.web.links.BrowserWebClient;
import com.obnomex.app.main.bookmarks.ui.BookmarksFragment;
import com.obnomex.app.main.common.WebViewDialogFragment;
import com.obnomex.app.main.common.notloggedin.ui.NotLoggedInDialogFragment;
import com.obnomex.app.main.common.notloggedin.ui.NotLoggedInFragment;
import com.obnomex.app.main.common.notloggedin.ui.NotLoggedInPuzzleDialogFragment;
import com.obnomex.app.main.common.notloggedin.ui.NotLoggedInRecommendationsFragment;
import com.obnomex.app.main.common.base.FontSizeDialog;
import com.obnomex.app.main.common.tutorial.ui.TutorialDialogFragment;
import com.obnomex.app.main.login.ui.LoginDialogFragment;
import com.obnomex.app.main.onboarding.ui.OnBoardingLoginFragment;
import com.obnomex.app.main.onboarding.ui.OnBoardingWelcomeFragment;
import com.obnomex.app.main.onboarding.ui.settings.OnBoardingSettingsFragment;
import com.obnomex.app.main.onboarding.ui.settings.RegionSelectorDialogFragment;
import com.obnomex.app.main.onboarding.ui.settings.SectionSelectionFragment;
import com.obnomex.app.main.onboarding.ui.settings.PushTopicsFragment;
import com.obnomex.app.main.settings.ui.DrawerFragment;
import com.obnomex.app.main.settings.ui.MenuChildNavigationFragment;
import com.obnomex.app.main.settings.ui.MenuContentFragment;
import com.obnomex.app.main.settings.ui.MenuFragment;
import com.obnomex.app.main.settings.ui.MenuPushesFragment;
import com.obnomex.app.main.settings.ui.MenuRegionsFragment;
import com.obnomex.app.main.settings.ui.MenuSettingsFragment;
import com.obnomex.app.managers.ConsentManager;
import com.obnomex.app.managers.DataCollectionManager;
import com.obnomex.app.online.article.ui.ArticleFragment;
import com.obnomex.app.online.article.webview.ArticleWebViewClient;
import com.obnomex.app.online.bookmarks.OnlineBookmarksFragment;
import com.obnomex.app.online.home.ui.OnlineHomeFragment;
import com.obnomex.app.online.recommendations.ui.RecommendationsFragment;
import com.obnomex.app.online.web.ui.UserRegionFragment;
import com.obnomex.app.online.web.ui.WebViewFragment;
import com.obnomex.app.util.webview.AppWebViewClient;
import com.obnomex.app.webview.UrlOverrideClient;

final class ActivityComponentImpl extends ActivityComponentBase {
    private final ApplicationComponent singletonComponent;

    private final AppComponentImpl activityRetainedComponent;

    private final FragmentEntryPointImpl appComponent;

    private final ActivityComponentImpl activityComponent = this;

    /**
     * Keeps the three parent components. Every dependency below is read from singletonComponent,
     * except getHiltInternalFactoryFactory(), which asks appComponent.
     */
    ActivityComponentImpl(ApplicationComponent singletonComponent,
                          AppComponentImpl activityRetainedComponent,
                          FragmentEntryPointImpl appComponent,
                          Fragment fragment) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.appComponent = appComponent;
    }

    /**
     * Builds a new ArticleWebViewClient on every call, so each fragment gets its own client rather
     * than a shared one. The argument order is font size repository, app manager, consent manager,
     * deep links manager.
     */
    private ArticleWebViewClient createArticleWebViewClient() {
        // The providers are asked inside the call, so a client built for a later fragment holds
        // whatever the providers hand out at that time; this component caches nothing itself.
        return new ArticleWebViewClient(singletonComponent.onlineFontSizeRepositoryProvider.get(),
                singletonComponent.appManagerProvider.get(),
                singletonComponent.managerCoordinatorProvider.get(),
                singletonComponent.deepLinksManagerProvider.get());
    }

    /**
     * Takes the same four dependencies as createArticleWebViewClient, with the app repository first, so
     * the constructor gets five arguments in this order.
     */
    private UrlOverrideClient createUrlOverrideClient() {
        // UrlOverrideClient is the only client here that also needs appRepositoryProvider.
        return new UrlOverrideClient(singletonComponent.appRepositoryProvider.get(),
                singletonComponent.onlineFontSizeRepositoryProvider.get(),
                singletonComponent.appManagerProvider.get(),
                singletonComponent.managerCoordinatorProvider.get(),
                singletonComponent.deepLinksManagerProvider.get());
    }

    /**
     * Builds a fresh AppWebViewClient on each call, with the same argument order as
     * createArticleWebViewClient. The tutorial dialog, WebViewFragment and UserRegionFragment each get
     * their own instance.
     */
    private AppWebViewClient createAppWebViewClient() {
        return new AppWebViewClient(singletonComponent.onlineFontSizeRepositoryProvider.get(),
                singletonComponent.appManagerProvider.get(),
                singletonComponent.managerCoordinatorProvider.get(),
                singletonComponent.deepLinksManagerProvider.get());
    }

    @Override
    public void inject(TutorialDialogFragment tutorialDialogFragment) {
        // The tutorial dialog is the only dialog given an AppWebViewClient; LoginDialogFragment
        // and WebViewDialogFragment get an ArticleWebViewClient instead.
        tutorialDialogFragment.customWebViewClient = createAppWebViewClient();
    }

    @Override
    public void injectPuzzleFragment(PuzzleFragment puzzleFragment) {
        // AppLinkWebClient takes a different order from the factory methods: font size repository,
        // the ConsentManager from managerCoordinatorProvider, deep links manager, and the app
        // manager last. Keep this order in step with the AppLinkWebClient constructor.
        puzzleFragment.puzzleWebViewClient = new AppLinkWebClient(singletonComponent.onlineFontSizeRepositoryProvider.get(),
                singletonComponent.managerCoordinatorProvider.get(),
                singletonComponent.deepLinksManagerProvider.get(),
                singletonComponent.appManagerProvider.get());
    }

    @Override
    public void injectArticleFragment(ArticleFragment articleFragment) {
        // ArticleFragment, LoginDialogFragment and WebViewDialogFragment are the three users of
        // createArticleWebViewClient, and each receives a separate instance.
        articleFragment.customWebViewClient = createArticleWebViewClient();
        DataCollectionManager dataCollectionManager = singletonComponent.dataCollectionManagerProvider.get();
        // trackingManager always comes from analyticsTrackerProvider, here and in every other inject
        // method that sets it.
        articleFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void inject(MenuContentFragment menuContentFragment) {
        // networkPolicy comes from a static getter, not a provider; MenuChildNavigationFragment
        // and NPGWebView read it the same way.
        menuContentFragment.networkPolicy = ThemeUtils.getNetworkPolicy();
        menuContentFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void inject(HtmlArticlesFragment articlesFragment) {
        // Only the tracking manager is set here; HtmlArticleFragment, injected further down,
        // receives nothing.
        articlesFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void inject(LoginDialogFragment loginDialogFragment) {
        // Two different clients go into two fields: articleWebViewClient gets an
        // ArticleWebViewClient and loginWebViewClient a UrlOverrideClient. OnBoardingLoginFragment
        // is the only other fragment given a UrlOverrideClient.
        loginDialogFragment.articleWebViewClient = createArticleWebViewClient();
        loginDialogFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
        loginDialogFragment.loginWebViewClient = createUrlOverrideClient();
    }

    @Override
    public void injectNPGTMGSSearchFragment(NPGTMGSSearchFragment NPGTMGSSearchFragment) {
        // appNavigator is always the app manager from appManagerProvider, here, in the bookmarks
        // counterpart and in EpaperHomeFragment.
        NPGTMGSSearchFragment.appNavigator = singletonComponent.appManagerProvider.get();
        // regionsRepository is the IssuesViewModel, from issuesViewModelProvider. The field
        // and provider names differ, so check the provider's type before changing the field's type.
        NPGTMGSSearchFragment.regionsRepository = singletonComponent.issuesViewModelProvider.get();
    }

    @Override
    public void inject(OnBoardingLoginFragment onBoardingLoginFragment) {
        onBoardingLoginFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
        // Same kind of login client as LoginDialogFragment, but with no article client beside it.
        onBoardingLoginFragment.loginWebViewClient = createUrlOverrideClient();
    }

    @Override
    public void injectWebViewFragment(WebViewFragment webViewFragment) {
        webViewFragment.webViewClient = createAppWebViewClient();
    }

    /**
     * Hilt's default view-model factory path for fragments calls this. The answer is whatever the
     * activity-level component returns, so fragment and activity view models come from one factory
     * source.
     */
    @Override
    public dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return appComponent.getHiltInternalFactoryFactory();
    }

    @Override
    public void injectNPGTMGSBookmarksFragment(NPGTMGSBookmarksFragment NPGTMGSBookmarksFragment) {
        NPGTMGSBookmarksFragment.appNavigator = singletonComponent.appManagerProvider.get();
    }

    @Override
    public void injectUserRegionFragment(UserRegionFragment userRegionFragment) {
        userRegionFragment.webViewClient = createAppWebViewClient();
        userRegionFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void inject(MenuSettingsFragment menuSettingsFragment) {
        // consentManager is filled from managerCoordinatorProvider, here and for
        // SollazoBlockerFragment.
        menuSettingsFragment.consentManager = singletonComponent.managerCoordinatorProvider.get();
    }

    @Override
    public void injectEpaperHome(EpaperHomeFragment epaperHomeFragment) {
        epaperHomeFragment.appNavigator = singletonComponent.appManagerProvider.get();
        ConsentManager consentManager = singletonComponent.managerCoordinatorProvider.get();
        epaperHomeFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void injectSollazoBlocker(SollazoBlockerFragment sollazoBlockerFragment) {
        // SollazoFragment, injected near the end, gets nothing, while this blocker fragment
        // receives the consent manager.
        sollazoBlockerFragment.consentManager = singletonComponent.managerCoordinatorProvider.get();
    }

    @Override
    public void inject(MenuChildNavigationFragment menuChildNavigationFragment) {
        // Unlike MenuContentFragment it gets no tracking manager, only the network policy.
        menuChildNavigationFragment.networkPolicy = ThemeUtils.getNetworkPolicy();
    }

    @Override
    public void inject(OnBoardingSettingsFragment onBoardingSettingsFragment) {
        onBoardingSettingsFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void injectWebViewDialogFragment(WebViewDialogFragment webViewDialogFragment) {
        // Only the article client; this dialog gets no tracking manager.
        webViewDialogFragment.articleWebViewClient = createArticleWebViewClient();
    }

    @Override
    public void injectPuzzleSingleDialogFragment(PuzzleSingleDialogFragment puzzleSingleDialogFragment) {
        // The single-puzzle dialog gets a BrowserWebClient, not the AppLinkWebClient given to
        // PuzzleFragment. Its arguments follow the factory-method order: font size repository, app
        // manager, ConsentManager, deep links manager.
        puzzleSingleDialogFragment.puzzleWebViewClient = new BrowserWebClient(singletonComponent.onlineFontSizeRepositoryProvider.get(),
                singletonComponent.appManagerProvider.get(),
                singletonComponent.managerCoordinatorProvider.get(),
                singletonComponent.deepLinksManagerProvider.get());
    }

    @Override
    public void injectOnlineBookmarksFragment(OnlineBookmarksFragment onlineBookmarksFragment) {
        // This and the four overrides after it set trackingManager and nothing else.
        onlineBookmarksFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void injectRecommendationsFragment(RecommendationsFragment recommendationsFragment) {
        recommendationsFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void injectOnlineHomeFragment(OnlineHomeFragment onlineHomeFragment) {
        onlineHomeFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void inject(HtmlResortsFragment htmlResortsFragment) {
        htmlResortsFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void inject(OnBoardingWelcomeFragment onBoardingWelcomeFragment) {
        onBoardingWelcomeFragment.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    /**
     * From here to the end every override has an empty body: these fragment types get no fields
     * from this component. Each method still has to exist because an interface in
     * ActivityComponentBase declares it.
     */
    @Override
    public void injectDateSelector(DateSelectorDialogFragment dateSelectorDialogFragment) {}

    @Override
    public void injectFragment(ArchiveFragment archiveFragment) {}

    @Override
    public void inject(HtmlDrawerFragment htmlDrawerFragment) {}

    @Override
    public void inject(NotLoggedInPuzzleDialogFragment notLoggedInPuzzleDialogFragment) {}

    @Override
    public void injectSearchResultsFragment(PdfSearchResultsFragment pdfSearchResultsFragment) {}

    @Override
    public void inject(PushTopicsFragment settingsStepFragment) {}

    @Override
    public void injectFragment(TtsOptionsDialog contentFragment) {}

    @Override
    public void injectPdfReaderFragment(AdBannerFragment pdfReaderFragment) {}

    @Override
    public void injectBuyRegionDialogFragment(BuyRegionDialogFragment buyRegionDialogFragment) {}


    @Override
    public void injectFragment(FontSizeDialog commonPageFragment) {}

    @Override
    public void injectDetail(SettingsDialog archiveDetailFragment) {}

    @Override
    public void inject(HtmlArticleFragment articlesFragment) {}

    @Override
    public void inject(MenuRegionsFragment menuRegionsFragment) {}

    @Override
    public void injectContent(DeleteModeDialog archiveContentFragment) {}

    @Override
    public void injectPuzzleOverviewFragment(PuzzleOverviewFragment puzzleOverviewFragment) {}

    @Override
    public void inject(RegionSelectorDialogFragment regionSelectorDialogFragment) {}

    @Override
    public void injectBuyDialogFragment(BuyDialogFragment buyDialogFragment) {}

    @Override
    public void inject(HtmlResortFragment resortsFragment) {}

    @Override
    public void injectDrawerFragment(PdfDrawerFragment pdfDrawerFragment) {}

    @Override
    public void inject(DrawerFragment drawerFragment) {}

    @Override
    public void inject(NotLoggedInFragment notLoggedInFragment) {}

    @Override
    public void inject(MenuFragment menuFragment) {}

    @Override
    public void injectBottomSheetFragment(ThumbnailsDialogFragment pdfBottomSheetFragment) {}

    @Override
    public void inject(NotLoggedInRecommendationsFragment notLoggedInRecommendationsFragment) {}

    @Override
    public void inject(SectionSelectionFragment settingsPageFragment) {}

    @Override
    public void inject(NotLoggedInDialogFragment notLoggedInDialogFragment) {}

    @Override
    public void injectSollazo(SollazoFragment sollazoFragment) {}

    @Override
    public void inject(MenuPushesFragment menuPushesFragment) {}

    @Override
    public void injectBookmarksFragment(BookmarksFragment bookmarksFragment) {}
}
