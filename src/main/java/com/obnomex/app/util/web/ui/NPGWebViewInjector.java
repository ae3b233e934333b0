package com.obnomex.app.util.web.ui;

/**
 * The web view casts its generated component to this type to inject itself.
 */
public interface NPGWebViewInjector {
    void injectNPGWebView(NPGWebView webView);
}
