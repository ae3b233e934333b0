/*
 * Lets the WebView itself load http and https links and hands every other scheme, or a missing
 * scheme, to AppWebViewClient for app-specific handling.
 */
package com.obnomex.app.epaper.web.links

import android.net.Uri
import android.webkit.WebView
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.util.webview.AppWebViewClient

/**
 * handles URLs for:
 * - http/https are loaded by the WebView itself
 * - everything else is handled by [AppWebViewClient]
 */
class BrowserWebClient(onlineFontSizeRepository: OnlineFontSizeRepository,
                       appNavigator: AppEventManager,
                       consentManager: ConsentManager,
                       deepLinksManager: DeepLinksManager)
    : AppWebViewClient(onlineFontSizeRepository, appNavigator, consentManager, deepLinksManager) {
    override fun handleUri(view: WebView?, uri: Uri): Boolean {
        // The comparison is case-sensitive, and a null scheme matches neither branch string.
        return when (uri.scheme) {
            "http", "https" -> {
                // Returning false reports the link as unhandled here, which is how the WebView is
                // left to load the page itself.
                false
            }
            else -> super.handleUri(view, uri)
        }
    }
}
