/*
 * Declares the fragment-level component type: an abstract class that gathers the app's fragment
 * injector and component interfaces from the epaper, main and online packages. It also adds Hilt's
 * FragmentComponent, the fragment entry point that hands out default view-model factories, and the
 * GeneratedComponent marker. ActivityComponentImpl, the final subclass, implements every method
 * these interfaces declare, so Hilt reaches fragment injection and view-model factories through
 * one object. Adding an interface here means adding its methods in that subclass, or the subclass
 * stops compiling.
 */
package com.obnomex.app;

import com.obnomex.app.main.settings.ui.DrawerInjector;
import com.obnomex.app.main.settings.ui.MenuContentInjector;
import com.obnomex.app.main.settings.ui.MenuChildNavigationInjector;
import com.obnomex.app.main.settings.ui.MenuInjector;
import com.obnomex.app.main.settings.ui.MenuPushesInjector;
import com.obnomex.app.main.settings.ui.MenuRegionsInjector;
import com.obnomex.app.main.settings.ui.MenuSettingsInjector;

/**
 * Many of these interfaces contribute methods sharing the name inject, so ActivityComponentImpl
 * tells them apart only by parameter type; two interfaces declaring inject for the same fragment
 * type would meet in one override. The three dagger.hilt interfaces at the end are what let Hilt
 * treat this object as its fragment component.
 */
public abstract class ActivityComponentBase implements com.obnomex.app.epaper.archive.ui.ArchiveFragmentInjector,
        com.obnomex.app.epaper.archive.ui.ArchiveContentInjector,
        com.obnomex.app.epaper.archive.ui.ArchiveDetailInjector,
        com.obnomex.app.epaper.buy.ui.BuyDialogFragmentInjector,
        com.obnomex.app.epaper.buy.ui.BuyRegionDialogFragmentInjector,
        com.obnomex.app.epaper.home.ui.DateSelectorInjector,
        com.obnomex.app.epaper.home.ui.EpaperHomeInjector,
        com.obnomex.app.epaper.home.ui.SollazoBlockerInjector,
        com.obnomex.app.epaper.home.ui.SollazoInjector,
        com.obnomex.app.epaper.puzzle.ui.PuzzleFragmentInjector,
        com.obnomex.app.epaper.puzzle.ui.PuzzleOverviewFragmentInjector,
        com.obnomex.app.epaper.puzzle.ui.PuzzleSingleDialogFragmentInjector,
        com.obnomex.app.epaper.reader.htmlreader.ui.articles.ArticlesFragmentComponent,
        com.obnomex.app.epaper.reader.htmlreader.ui.articles.HtmlArticlesFragmentComponent,
        com.obnomex.app.epaper.reader.htmlreader.ui.drawer.HtmlDrawerComponent,
        com.obnomex.app.epaper.reader.htmlreader.ui.resorts.ResortsFragmentComponent,
        com.obnomex.app.epaper.reader.htmlreader.ui.resorts.HtmlResortsComponent,
        com.obnomex.app.epaper.reader.pdfreader.ui.BottomSheetFragmentComponent,
        com.obnomex.app.epaper.reader.pdfreader.ui.PdfReaderFragmentInjector,
        com.obnomex.app.epaper.reader.pdfreader.ui.drawer.PdfDrawerFragmentInjector,
        com.obnomex.app.epaper.reader.pdfreader.ui.drawer.PdfSearchResultsFragmentInjector,
        com.obnomex.app.epaper.tts.options.FragmentInjector,
        com.obnomex.app.epaper.tmgs.ui.TmgsBookmarksFragmentInjector,
        com.obnomex.app.epaper.tmgs.ui.TmgsSearchFragmentInjector,
        com.obnomex.app.main.bookmarks.ui.BookmarksFragmentInjector,
        com.obnomex.app.main.common.WebViewDialogFragmentInjector,
        com.obnomex.app.main.common.base.HiltFragmentInjector,
        com.obnomex.app.main.common.notloggedin.ui.NotLoggedInDialogInjector,
        com.obnomex.app.main.common.notloggedin.ui.NotLoggedInFragmentInjector,
        com.obnomex.app.main.common.notloggedin.ui.NotLoggedInPuzzleDialogInjector,
        com.obnomex.app.main.common.notloggedin.ui.NotLoggedInRecommendationsInjector,
        com.obnomex.app.main.common.tutorial.ui.TutorialDialogInjector,
        com.obnomex.app.main.login.ui.LoginDialogFragmentInjector,
        com.obnomex.app.main.onboarding.ui.OnBoardingLoginFragmentInjector,
        com.obnomex.app.main.onboarding.ui.OnBoardingWelcomeFragmentInjector,
        com.obnomex.app.main.onboarding.ui.settings.PushTopicsFragmentInjector,
        com.obnomex.app.main.onboarding.ui.settings.SectionSelectionFragmentInjector,
        com.obnomex.app.main.onboarding.ui.settings.OnBoardingSettingsFragmentInjector,
        com.obnomex.app.main.onboarding.ui.settings.RegionSelectorDialogFragmentInjector,
        DrawerInjector,
        MenuChildNavigationInjector,
        MenuContentInjector,
        MenuInjector,
        MenuPushesInjector,
        MenuRegionsInjector,
        MenuSettingsInjector,
        com.obnomex.app.online.article.ui.ArticleFragmentInjector,
        com.obnomex.app.online.bookmarks.OnlineBookmarksInjector,
        com.obnomex.app.online.home.ui.OnlineHomeFragmentInjector,
        com.obnomex.app.online.recommendations.ui.RecommendationsFragmentInjector,
        com.obnomex.app.online.web.ui.UserRegionFragmentInjector,
        com.obnomex.app.online.web.ui.WebViewFragmentInjector,
        dagger.hilt.android.components.FragmentComponent,
        dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.FragmentEntryPoint,
        dagger.hilt.internal.GeneratedComponent {}
