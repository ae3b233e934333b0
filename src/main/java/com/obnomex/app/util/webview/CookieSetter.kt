/*
 * Writes one cookie string into the WebView CookieManager for three https origins (the configured
 * article host, the staging host and the production host) and then flushes the store. Each origin
 * is built lazily on first use, so the configured host is read once per instance.
 */
package com.obnomex.app.util.webview

import android.net.Uri
import android.webkit.CookieManager
import com.obnomex.app.config.AppConfig
import com.obnomex.app.repository.AppSettingsRepository

class CookieSetter {

    private val appHost: String by lazy { AppSettingsRepository.getOnlineArticleHost().toHttpsUri() }
    private val stagingHost: String by lazy { AppConfig.ONLINE_ARTICLE_HOST_STA.toHttpsUri() }
    private val prodHost: String by lazy { AppConfig.ONLINE_ARTICLE_HOST_PROD.toHttpsUri() }

    private fun String.toHttpsUri(): String {
        return Uri.Builder().apply {
            scheme("https")
            authority(this@toHttpsUri)
        }.build().toString()
    }

    /**
     * Failures are only printed and never reach callers.
     */
    private fun setCookieForHosts(cookie: String) {
        runCatching {
            val manager = CookieManager.getInstance()
            manager.setCookie(appHost, cookie)
            manager.setCookie(stagingHost, cookie)
            manager.setCookie(prodHost, cookie)
            manager.flush()

        }.onFailure {
            it.printStackTrace()
        }
    }

    fun setPurchaseTokenCookie(plenigoToken: String) {
        setCookieForHosts(cookie = "purchaseToken=$plenigoToken")
    }

    /**
     * A null session still writes the cookie, with an empty value: "plenigoSession=".
     */
    fun setSessionCookie(plenigoSession: String?) {
        setCookieForHosts(cookie = "plenigoSession=${plenigoSession ?: ""}")
    }
}
