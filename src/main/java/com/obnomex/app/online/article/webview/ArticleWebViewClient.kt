/*
 * Extends the app's WebView client to publish an article id whenever a page from one of the app's
 * known hosts starts loading. The host is compared with the configured online article host and two
 * configured extra hosts. The fontSize LiveData carries the result of getArticleId, or null when
 * parsing fails. URLs for app hosts are reloaded with additional parameters through the base
 * class.
 */
package com.obnomex.app.online.article.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnomex.app.config.AppConfig
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.util.webview.AppWebViewClient

class ArticleWebViewClient constructor(
    onlineFontSizeRepository: OnlineFontSizeRepository,
    appNavigator: AppEventManager,
    consentManager: ConsentManager,
    deepLinksManager: DeepLinksManager
) : AppWebViewClient(
    onlineFontSizeRepository,
    appNavigator,
    consentManager,
    deepLinksManager
) {
    /**
     * Pages on other hosts leave the last value unchanged, so observers keep the id from the last
     * matching page.
     */
    private val mutableFontSize = MutableLiveData<Int?>()

    val fontSize: LiveData<Int?> = mutableFontSize

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        url?.let { urlString ->

            val host = Uri.parse(urlString).host

            val isAppBaseHost =
                host == AppSettingsRepository.getOnlineArticleHost() ||
                        host == AppConfig.extraHost ||
                        host == AppConfig.otherHost

            if (isAppBaseHost) {
                // Any exception from getArticleId is caught and published as null, so observers
                // see that the current page has no id.
                mutableFontSize.value = try {
                    getArticleId(Uri.parse(urlString))
                } catch (e: Throwable) {
                    null
                }
            }
        }
    }

    override fun handleAppHostUrl(webView: WebView?, uri: Uri): Boolean {
        // The result of loadWithAdditionalParameters tells the base class whether the URL was
        // handled.
        return loadWithAdditionalParameters(webView, uri)
    }
}
