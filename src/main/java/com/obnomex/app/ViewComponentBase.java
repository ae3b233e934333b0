/*
 * View-level component type joining the NPGWebView injector with Hilt's ViewComponent.
 */
package com.obnomex.app;

public abstract class ViewComponentBase implements com.obnomex.app.util.web.ui.NPGWebViewInjector, dagger.hilt.android.components.ViewComponent,
        dagger.hilt.internal.GeneratedComponent {}
