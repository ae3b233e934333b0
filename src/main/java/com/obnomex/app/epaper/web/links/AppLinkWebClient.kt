/*
 * Intercepts WebView links by scheme. Web URLs are not loaded in place: an app event carries the
 * full URL string under WebViewModel.KEY_URL to the navigation target. All other schemes,
 * including a null scheme, are left to AppWebViewClient.
 */
package com.obnomex.app.epaper.web.links

import android.net.Uri
import android.webkit.WebView
import androidx.core.os.bundleOf
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.util.webview.AppWebViewClient
import net.netzindianer.lr.R

/**
 * - http/https links open the single puzzle dialog
 * - everything else is handled by [AppWebViewClient]
 */
class AppLinkWebClient(
    onlineFontSizeRepository: OnlineFontSizeRepository,
    consentManager: ConsentManager,
    deepLinksManager: DeepLinksManager,
    private val appNavigator: AppEventManager
) : AppWebViewClient(onlineFontSizeRepository, appNavigator, consentManager, deepLinksManager) {
    override fun handleUri(view: WebView?, uri: Uri): Boolean {
        // The scheme is compared exactly, so an upper-case "HTTP" falls through to the base class.
        return when (uri.scheme) {
            "http", "https" -> {
                appNavigator.postEvent(ConsumableEvent.ConsumableValue(R.id.action_global_fragment_dialog_puzzle_single,
                        bundleOf(WebViewModel.KEY_URL to uri.toString())))
                // Returning true reports the link as consumed, so this client does not load it in
                // the current WebView.
                true
            }

            else -> super.handleUri(view, uri)
        }
    }
}
