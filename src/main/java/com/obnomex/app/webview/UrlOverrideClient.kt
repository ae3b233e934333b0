/*
 * A WebView client that keeps only the configured login and register URLs inside the WebView and
 * opens every other URI in Chrome Custom Tabs. Both URLs are read from the current app settings
 * parameters on first use and then cached.
 */
package com.obnomex.app.webview

import android.net.Uri
import android.webkit.WebView
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.util.webview.AppWebViewClient

class UrlOverrideClient(
        private val appSettingsRepository: AppSettingsRepository,
        onlineFontSizeRepository: OnlineFontSizeRepository,
        appNavigator: AppEventManager,
        consentManager: ConsentManager,
        deepLinksManager: DeepLinksManager
) : AppWebViewClient(onlineFontSizeRepository, appNavigator, consentManager, deepLinksManager) {

    /**
     * lazy evaluates once, so a settings change after first access is not seen, and a null result
     * from a failed parse is kept.
     */
    private val loginUrl by lazy { parseSettingUrl("loginUrl") }
    private val registerUrl by lazy { parseSettingUrl("registerUrl") }

    override fun handleUri(view: WebView?, uri: Uri): Boolean {
        // Uri equality compares full string forms, so a trailing slash or an extra query parameter
        // counts as a different URL and goes to Custom Tabs.
        return if (uri != loginUrl && uri != registerUrl) {
            openInChromeCustomTabs(uri)
            true
        } else {
            false
        }
    }

    // Missing parameters or key make parsing fail; the error is logged and null returned
    private fun parseSettingUrl(key: String): Uri? {
        return try {
            Uri.parse(appSettingsRepository.currentParameters()?.getString(key))
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
