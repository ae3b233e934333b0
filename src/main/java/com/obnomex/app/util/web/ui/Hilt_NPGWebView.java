package com.obnomex.app.util.web.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Hilt base for NPGWebView. Every constructor injects the view before the subclass constructor
 * body runs, so NPGWebView finds its fields set when it registers its observers.
 */
public abstract class Hilt_NPGWebView extends WebView implements GeneratedComponentManager<Object> {
    private ViewComponentManager componentManager;
    private boolean injected;

    Hilt_NPGWebView(Context context) {
        super(context);
        inject();
    }

    Hilt_NPGWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inject();
    }

    Hilt_NPGWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inject();
    }

    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            componentManager = new ViewComponentManager(this, false);
        }
        return componentManager.generatedComponent();
    }

    protected void inject() {
        if (!injected) {
            injected = true;
            ((NPGWebViewInjector) generatedComponent()).injectNPGWebView((NPGWebView) this);
        }
    }
}
