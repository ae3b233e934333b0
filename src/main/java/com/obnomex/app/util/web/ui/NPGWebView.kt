/*
 * WebView that is its own LifecycleOwner, so the repository LiveData it observes is tied to its
 * window: attaching marks it RESUMED and detaching marks it DESTROYED. Each constructor calls
 * initObservers, which exposes the bridge to the page and reacts to three streams. Online font
 * size changes are sent into the page as changeFontSize events, HTML font size changes are posted
 * as a FontSizeDispatcher, and a changed subscription session reloads the page. Every loadUrl call
 * passes through resolveUrl, which may add a fontLevel parameter or swap in the bundled offline
 * page.
 */
package com.obnomex.app.util.web.ui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.distinctUntilChanged
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.HtmlFontSizeRepository
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.util.webview.QueryParamUpdater
import com.obnomex.app.util.webview.WebMessageBridge
import com.obnomex.app.util.web.model.WebEvent
import com.obnomex.p4p.policies.network.NetworkPolicy
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
open class NPGWebView : Hilt_NPGWebView, LifecycleOwner {
    companion object {

        private fun reloadAfterLoginChange(
            webView: NPGWebView,
            abo: ExternalAboSession?
        ) {
            // The first emission after observe is the current session, so it only clears the flag;
            // later changes reload only if reloadOnLogin is set.
            if (!webView.firstLoginChange) {
                if (webView.reloadOnLogin) {
                    webView.url?.let { webView.loadUrl(it) }
                }
            }
            webView.firstLoginChange = false
        }

        private fun setupOnlineFontSize(
            webView: NPGWebView,
            fontSize: Int
        ) {
            // The first emitted size only clears the flag; later sizes go through loadUrl, where
            // resolveUrl returns javascript: URLs unchanged.
            if (!webView.firstFontSize) {
                val event = WebEvent("changeFontSize", fontSize)
                webView.loadUrl("javascript:webInterface.dispatch(${event.toJSON()})")
            }
            webView.firstFontSize = false
        }
    }

    /**
     * The registry starts in INITIALIZED, so observers added in initObservers receive nothing
     * until onAttachedToWindow marks it RESUMED.
     */
    private val lifecycleRegistryHolder by lazy {
        LifecycleRegistry(this)
    }

    private val lifecycleRegistry:LifecycleRegistry get() = lifecycleRegistryHolder

    @Inject
    lateinit var onlineFontSizeRepository: OnlineFontSizeRepository
    @Inject
    lateinit var htmlFontSizeRepository: HtmlFontSizeRepository
    @Inject
    lateinit var externalAboRepository: AboRepository
    @Inject
    lateinit var networkPolicy: NetworkPolicy
    @Inject
    lateinit var jsAppInterface: WebMessageBridge
    /**
     * When true, resolveUrl adds the current online font size as the fontLevel query parameter.
     */
    var appendFontLevel: Boolean = false
    var reloadOnLogin: Boolean = true
    /**
     * When false, resolveUrl never swaps in the offline error page.
     */
    var showConnectionError = true

    /**
     * Each flag is true until its stream's first emission, letting the companion helpers skip that
     * initial value.
     */
    private var firstFontSize = true
    private var firstLoginChange = true

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    constructor(context: Context) : super(context) {
        initObservers()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initObservers()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        initObservers()
    }

    private fun initObservers() {
        addJavascriptInterface(jsAppInterface, "appInterface")
        onlineFontSizeRepository.fontSize.observe(this) {
            setupOnlineFontSize(this, it)
        }
        htmlFontSizeRepository.fontSize.observe(this) {
            // The size reaches the page 100 ms later, as a setFontSize event rather than
            // changeFontSize.
            postDelayed(
                FontSizeDispatcher(this, it),
                100
            )
        }
        // Equal consecutive sessions are dropped, so only a real change can reload the page.
        externalAboRepository.currentAbo.distinctUntilChanged().observe(this) {
            reloadAfterLoginChange(this, it)
        }
    }

    // Optionally appends the font level and swaps in a local error page when offline
    private fun resolveUrl(url: String): String {
       // Script calls are passed through unchanged, so they are neither rewritten nor replaced by
       // the error page.
       if (url.startsWith("javascript:")) return url
       // Null before the repository has a value, which then becomes an empty fontLevel value.
       val fontLevel = onlineFontSizeRepository.fontSize.value?.toString()
        val updated = if (appendFontLevel) {
            // If parsing or updating throws, the original URL is used.
            runCatching {
                QueryParamUpdater.updateQueryParameter(
                    Uri.parse(url),
                    "fontLevel",
                    fontLevel ?: ""
                ).toString()
            }.getOrElse { url }
        } else {
            url
        }
        return if (networkPolicy.isNetworkAvailable() || updated.contains("file") || showConnectionError.not()) updated
        else
            "file:///android_asset/connection_error.html"
    }

    override fun loadUrl(url: String) {
        super.loadUrl(
           resolveUrl(url)
        )
    }

    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        super.loadUrl(
            resolveUrl(url),
            additionalHttpHeaders
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleRegistry.markState(Lifecycle.State.RESUMED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Moving to DESTROYED removes every observer added in initObservers.
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        jsAppInterface.clearListener()
    }

    fun addInterfaceListener(listener: WebMessageBridge.Listener) {
        jsAppInterface.setListener(listener)
    }
}
