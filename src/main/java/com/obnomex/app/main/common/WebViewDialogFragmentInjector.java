/*
 * Declares the method the web view fragment's component is cast to in order to inject that
 * fragment.
 */
package com.obnomex.app.main.common;

public interface WebViewDialogFragmentInjector {
    void injectWebViewDialogFragment(WebViewDialogFragment webViewDialogFragment);
}
