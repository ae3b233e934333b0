/*
 * Component type for the activity level, since it implements Hilt's ActivityComponent. It gathers
 * the app's activity, splash and intent-forwarding injectors and the activity entry point for
 * default view-model factories. It also holds the builder entry points Hilt uses to create
 * fragment and view components from it.
 */
package com.obnomex.app;

import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class FragmentEntryPointBase implements com.obnomex.app.base.IntentForwardingComponent,
        com.obnomex.app.base.NPGComponent,
        com.obnomex.app.epaper.EpaperActivityInjector,
        com.obnomex.app.epaper.reader.htmlreader.ui.NPGHtmlReaderActivityInjector,
        com.obnomex.app.epaper.reader.pdfarticle.ui.ActivityInjector,
        com.obnomex.app.epaper.reader.pdfreader.ui.PdfReaderActivityInjector,
        com.obnomex.app.main.onboarding.ui.OnBoardingActivityInjector,
        com.obnomex.app.main.splash.SplashInjector,
        com.obnomex.app.online.OnlineInjector,
        dagger.hilt.android.components.ActivityComponent,
        dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint,
        dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        ViewComponentManager.ViewComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent {
}
