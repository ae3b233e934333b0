/*
 * Appends a query parameter only to URIs on the three article hosts, keeping existing parameters.
 * An empty key or value, a key already present, any other host or any exception returns the URI
 * unchanged; for example, key fontLevel with value 2 appends fontLevel=2.
 */
package com.obnomex.app.util.webview

import android.annotation.SuppressLint
import android.net.Uri
import com.obnomex.app.config.AppConfig
import com.obnomex.app.repository.AppSettingsRepository

@SuppressLint("SetJavaScriptEnabled")
object QueryParamUpdater {
    fun updateQueryParameter(uri: Uri, key: String, value: String): Uri {
        return runCatching {
            when {
                key.isEmpty() || value.isEmpty() || key in uri.queryParameterNames -> uri
                when (uri.host) {
                    AppSettingsRepository.getOnlineArticleHost(),
                    AppConfig.ONLINE_ARTICLE_HOST_STA,
                    AppConfig.ONLINE_ARTICLE_HOST_PROD -> true
                    else -> false
                } -> uri.buildUpon().appendQueryParameter(key, value).build()
                else -> uri
            }
        }.getOrDefault(uri)
    }
}
