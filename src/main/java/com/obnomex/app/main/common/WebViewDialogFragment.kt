/*
 * Hosts a WebView with a title and close button in a dialog fragment, loading the URL and title
 * that a WebViewModel publishes once the view exists. onCreateView binds a view cached in the
 * model under cacheKey when one exists, and inflates a fresh layout otherwise. The WebView is
 * destroyed only when the activity is finishing. Subclasses can override cacheKey and
 * getWebViewClient.
 */
package com.obnomex.app.main.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.TtsPanelBinding
import com.obnomex.app.online.article.webview.ArticleWebViewClient
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.p4p.core.App
import javax.inject.Inject
import net.netzindianer.lr.R

open class WebViewDialogFragment : WebViewBaseFragment(), View.OnClickListener {

    companion object {
        const val ZERO = 0
    }

    private var binding: TtsPanelBinding? = null

    protected val viewModel: WebViewModel by viewModels()

    /**
     * Computed once on first use, defaulting to the view model's url.
     */
    protected open val cacheKey: String by lazy { viewModel.url }
    protected fun getBinding(): TtsPanelBinding = binding!!

    @Inject
    lateinit var articleWebViewClient: ArticleWebViewClient

    open fun getWebViewClient(): WebViewClient = articleWebViewClient

    override fun onClick(view: View?) {
        when (view) {
            // Only the close button is handled; other views are ignored.
            getBinding().closeButton -> dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Binds the cached view if the model returns one; otherwise inflates the layout without
        // attaching it to the container.
        binding = viewModel.getCachedView(cacheKey)?.let { TtsPanelBinding.bind(it) }
            ?: TtsPanelBinding.bind(inflater.inflate(R.layout.fragment_dialog_webview, container, false))

        getBinding().closeButton.setOnClickListener(this)

        with(getBinding().webView) {
            // Qualified so the fragment's overridable getWebViewClient is called rather than the
            // WebView's own getter.
            webViewClient = this@WebViewDialogFragment.getWebViewClient()
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Appends a marker to the platform's default user agent.
                userAgentString = "${WebSettings.getDefaultUserAgent(App.get())} webview-obnomex"
                databaseEnabled = true
                allowFileAccess = true
            }
        }

        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Torn down only when the activity is finishing; otherwise the WebView is left intact.
        if (requireActivity().isFinishing) {
            with(getBinding().webView) {
                stopLoading()
                onPause()
                destroy()
            }
        }
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(viewModel) {
            resolvedUrl.observe(viewLifecycleOwner) { url: String ->
                getBinding().webView.run {
                    // Loads only when the WebView has no URL yet, so a view that already shows a
                    // page is not reloaded on later emissions.
                    if (getUrl() == null) loadUrl(url)
                }
            }

            title.observe(viewLifecycleOwner) { title: String ->
                getBinding().title.text = title
            }
        }
    }
}
