package com.obnomex.app;

import dagger.hilt.android.internal.managers.ViewComponentManager;

/**
 * Declares no members of its own. It only gathers the listed injector interfaces into one type, so
 * a concrete subclass must implement every abstract method they declare.
 */
public abstract class FragmentEntryPointBase implements com.obnomex.app.base.IntentForwardingComponent,
        com.obnomex.app.base.NPGComponent,
        com.obnomex.app.epaper.EpaperActivityInjector,
        com.obnomex.app.epaper.reader.htmlreader.ui.NPGHtmlReaderActivityInjector,
        com.obnomex.app.epaper.reader.pdfarticle.ui.ActivityInjector,
        com.obnomex.app.epaper.reader.pdfreader.ui.PdfReaderActivityInjector,
        com.obnomex.app.main.onboarding.ui.OnBoardingActivityInjector,
        com.obnomex.app.main.splash.SplashInjector,
        com.obnomex.app.online.OnlineInjector,
        e.b.b.c.a,
        e.b.b.e.c.a.a_2,
        dagger.hilt.android.internal.managers.g_2.a,
        ViewComponentManager.ViewComponentBuilderEntryPoint,
        e.b.c.a {
}
