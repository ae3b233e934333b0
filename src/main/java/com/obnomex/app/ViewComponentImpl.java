/*
 * View component that fills one NPGWebView per injection call. Font size and abo repositories come
 * from singletonComponent's providers, and network policy comes from a static ThemeUtils getter,
 * as in the fragment component's menu screens.
 */
package com.obnomex.app;

import android.view.View;

import app.theme.util.ThemeUtils;

import com.obnomex.app.util.web.ui.NPGWebView;
import com.obnomex.app.util.webview.WebMessageBridge;

final class ViewComponentImpl extends ViewComponentBase {
    private final ApplicationComponent singletonComponent;

    ViewComponentImpl(ApplicationComponent singletonComponent,
                      AppComponentImpl activityRetainedComponent,
                      FragmentEntryPointImpl activityComponent,
                      View view) {
        this.singletonComponent = singletonComponent;
    }

    @Override
    public void injectNPGWebView(NPGWebView NPGWebView) {
        NPGWebView.networkPolicy = ThemeUtils.getNetworkPolicy();
        NPGWebView.onlineFontSizeRepository = singletonComponent.onlineFontSizeRepositoryProvider.get();
        NPGWebView.htmlFontSizeRepository = singletonComponent.htmlFontSizeRepositoryProvider.get();
        NPGWebView.externalAboRepository = singletonComponent.aboRepositoryProvider.get();
        // A new WebMessageBridge is made for every web view, taking the abo status use case,
        // ThemeUtils' access policy, the app manager and the application scope in that order.
        NPGWebView.jsAppInterface = new WebMessageBridge(singletonComponent.externalAboStatusUseCaseProvider.get(),
                ThemeUtils.getNpgAccessPolicy(),
                singletonComponent.appManagerProvider.get(),
                singletonComponent.applicationScopeProvider.get());
    }
}
