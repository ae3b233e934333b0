/*
 * Decides how the WebView handles each link. shouldOverrideUrlLoading passes every requested URL
 * to handleUri. Pages on the article hosts stay in the app: article pages post an article
 * navigation event, and other pages load with a fontLevel parameter added. Deep-link scheme URLs
 * go to the deep-link manager, and other links open in custom tabs, an email app or an external
 * browser. Main-frame load errors replace the page with a bundled error asset, and the owner sets
 * and clears an optional callback run when each page finishes.
 */
package com.obnomex.app.util.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.MailTo
import androidx.core.os.bundleOf
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.config.AppConfig
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R

open class AppWebViewClient constructor(
    private val onlineFontSizeRepository: OnlineFontSizeRepository,
    private val appNavigator: AppEventManager,
    private val consentManager: ConsentManager,
    private val deepLinksManager: DeepLinksManager
) : WebViewClient() {

    private var pageFinishedListener: (() -> Unit)? = null

    /**
     * Keeps the last path segment's text after its final hyphen and before its first dot, so
     * "some-title-12345.html" gives 12345, while a segment with no number there gives null.
     */
    protected fun getArticleId(uri: Uri): Int? {
        val rawArticleId = uri.lastPathSegment.orEmpty()
        val resolvedArticleId = rawArticleId.split("-").last().split(".").first()
        return resolvedArticleId.toIntOrNull()
    }

    protected open fun handleAppHostUrl(view: WebView?, uri: Uri): Boolean {
        // A URL counts as an article only when its last segment ends in "html" and yields a
        // numeric id; any exception counts as not an article.
        val isURLofArticle = try {
            val url = uri.lastPathSegment.orEmpty()
            val isHtmlPage = url.split(".").last() == "html"
            val rawId = getArticleId(uri)
            val hasArticleId = rawId != null

            isHtmlPage && hasArticleId
        } catch (exception: Throwable) {
            false
        }

        // Article URLs are not loaded here: an event carrying the full URL is posted and true
        // cancels the WebView load.
        return if (isURLofArticle) {
            getArticleId(uri)?.let { articleId ->
                val action = R.id.action_global_fragment_article
                val args = bundleOf(WebViewModel.KEY_URL to uri.toString())
                val event = ConsumableValue(value = action, bundle = args)
                appNavigator.postEvent(event = event)
            }

            true
        } else {
            loadWithAdditionalParameters(view, uri)
        }
    }

    /**
     * Returns true when the WebView must not load the URL itself. Content hosts stay in the app,
     * links in the deep-link scheme are routed, and all other URLs leave the WebView.
     */
    protected open fun handleUri(view: WebView?, uri: Uri): Boolean {
        return when (uri.host) {
            AppSettingsRepository.getOnlineArticleHost() -> handleAppHostUrl(view, uri)
            AppConfig.ONLINE_ARTICLE_HOST_STA -> handleAppHostUrl(view, uri)
            AppConfig.ONLINE_ARTICLE_HOST_PROD -> handleAppHostUrl(view, uri)
            else -> when (uri.scheme) {
                // The result of setPendingDeepLink becomes the override decision for deep-link
                // URLs.
                deepLinksManager.deepLinkScheme -> deepLinksManager.setPendingDeepLink(
                    uri,
                    DeepLinksManager.Origin.WEB,
                    isLoggedIn = false,
                )
                "http", "https" -> openInChromeCustomTabs(uri)
                "mailto" -> uri.let {
                    // Only the recipient of the mailto link is kept, and a link without one gives
                    // an empty address; the bare "mailto:" data makes ACTION_SENDTO match email
                    // apps.
                    val emailAddress = MailTo.parse(uri).to.orEmpty()

                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:")
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))

                    startActivitySafely(intent = intent)

                    true
                }
                else -> openInExternalBrowser(uri)
            }
        }
    }

    /**
     * When fontLevel is already present, false lets the WebView load the URL as it is. Otherwise
     * the URL is loaded again with the parameter, and true cancels the first load. If no font size
     * is stored, the value is empty, so QueryParamUpdater returns the URI unchanged and that same
     * URL is loaded.
     */
    protected fun loadWithAdditionalParameters(view: WebView?, uri: Uri): Boolean {
        if ("fontLevel" in uri.queryParameterNames) {
            return false
        }

        val fontLevel = onlineFontSizeRepository.fontSize.value?.toString().orEmpty()
        val params = QueryParamUpdater.updateQueryParameter(uri, key = "fontLevel", value = fontLevel)
        view?.loadUrl(params.toString())

        return true
    }

    /**
     * Any failure to launch a custom tab from the current activity falls back to an ACTION_VIEW
     * intent; true is returned either way.
     */
    protected fun openInChromeCustomTabs(uri: Uri): Boolean {
        try {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(App.getInstance().currentActivity, uri)
        } catch (exception: Throwable) {
            openInExternalBrowser(uri)
        }

        return true
    }

    private fun openInExternalBrowser(uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivitySafely(intent = intent)

        return true
    }

    /**
     * Exceptions are swallowed, so a link no app can open does nothing.
     */
    private fun startActivitySafely(intent: Intent) {
        try {
            App.getInstance().currentActivity.startActivity(intent)
        } catch (exception: Throwable) {
        }
    }

    fun clearPageFinishedListener() {
        this.pageFinishedListener = null
    }

    fun setPageFinishedListener(listener: (() -> Unit)) {
        this.pageFinishedListener = listener
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        consentManager.setAuthId(webView = view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        pageFinishedListener?.let {
            it.invoke()
        }
    }

    /**
     * Only main-frame failures swap the page. Connection and host-lookup errors show the
     * connection error asset, and every other code shows the general one; subresource errors leave
     * the page as it is.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        val errorCode = error.errorCode
        val isForMainFrame = request.isForMainFrame

        if (isForMainFrame) {
            val fileUrl = when (errorCode) {
                ERROR_CONNECT, ERROR_HOST_LOOKUP -> "file:///android_asset/connection_error.html"
                else -> "file:///android_asset/misc_error.html"
            }

            view.stopLoading()
            view.loadUrl(fileUrl)
        }

        super.onReceivedError(view, request, error)
    }

    /**
     * A null request or URL returns false, so the WebView loads it itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val handled = request?.url?.let { uri ->
            handleUri(view, uri)
        } ?: false

        return handled
    }
}
