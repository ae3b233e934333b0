/*
 * Hosts a WebView inside a swipe-to-refresh layout. The root view is kept in MainViewModel under
 * cacheKey, so a fragment that returns reuses its loaded page instead of inflating a new one.
 * onCreateView binds either the cached view or a freshly inflated one, then configures it.
 * onViewCreated wires the refresh gesture and sends each titleLiveData emission to loadUrl.
 * onDestroyView either destroys the WebView or caches it, depending on whether the fragment is
 * being removed.
 */
package com.obnomex.app.online.web.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import com.obnomex.app.binding.SwipeWebBinding
import com.obnomex.app.main.base.MainViewModel
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.util.ui.ReselectListener
import com.obnomex.app.util.webview.AppWebViewClient
import com.obnomex.p4p.core.App
import javax.inject.Inject
import net.netzindianer.lr.R

open class WebViewFragment : HiltWebViewFragment(), ReselectListener {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    @Inject
    lateinit var webViewClient: AppWebViewClient

    /**
     * The binding is set in onCreateView and nulled in onDestroyView; between those calls
     * nonNullBinding throws.
     */
    private var _binding: SwipeWebBinding? = null

    protected val nonNullBinding: SwipeWebBinding
        get() = _binding!!

    protected val mainViewModel: MainViewModel by activityViewModels()
    protected val webViewModel: WebViewModel by viewModels()

    /**
     * The same key is used to look up, store and remove the cached view, so it must stay the same
     * across view recreations.
     */
    open val cacheKey: String by lazy {
        webViewModel.url
    }

    /**
     * Despite the name, each emitted value is treated as a URL and passed to loadUrl.
     */
    open val titleLiveData: LiveData<String> by lazy {
        webViewModel.resolvedUrl
    }

    private val restorable = true

    open fun canRestoreState(): Boolean =
        restorable

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val cachedView: View? = mainViewModel.getCachedView(cacheKey)
        _binding = if (cachedView == null) {
            SwipeWebBinding.bind(inflater.inflate(R.layout.fragment_web_view, container, false))
        } else {
            SwipeWebBinding.bind(cachedView)
        }

        with(_binding!!.webView) {
            webViewClient = this@WebViewFragment.webViewClient

            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                val userAgentString = "${WebSettings.getDefaultUserAgent(App.getInstance())} webview-obnomex"
                setUserAgentString(userAgentString)
                databaseEnabled = true
                allowFileAccess = true
            }

            // Saved state is only restored when subclasses allow it and a bundle exists.
            if (canRestoreState() &&
                savedInstanceState != null
            ) {
                nonNullBinding.webView.restoreState(savedInstanceState)
            }
        }
        return nonNullBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ends the refresh spinner when a page finishes. It is cleared in onDestroyView, before
        // the binding is nulled.
        webViewClient.setPageFinishedListener {
            nonNullBinding.swipeRefreshLayout.isRefreshing = false
        }

        nonNullBinding.swipeRefreshLayout.setOnRefreshListener { _binding!!.webView.reload() }

        titleLiveData.observe(viewLifecycleOwner, ::loadUrl)
    }

    open fun loadUrl(newUrl: String) {
        with(nonNullBinding.webView) {
            val oldUrl = originalUrl.orEmpty()
            // && binds tighter than ||. A load happens if nothing has loaded yet, or if url still
            // equals originalUrl and that URL does not contain newUrl. For example, with url and
            // originalUrl both "a/x", a newUrl of "a/x" is skipped and "a/y" loads.
            if (url == null || url == oldUrl && !oldUrl.contains(newUrl)) {
                loadUrl(newUrl)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        webViewClient.clearPageFinishedListener()

        // When the fragment is removed for good, its cached view is dropped and the WebView is
        // torn down. Otherwise the root is cached, except during configuration changes.
        if (isRemoving) {
            mainViewModel.removeViewFromCache(cacheKey)
            with(_binding!!.webView) {
                stopLoading()
                onPause()
                destroy()
            }
        } else {
            if (!requireActivity().isChangingConfigurations) mainViewModel.cacheView(cacheKey, nonNullBinding.root)
        }

        _binding = null
    }

    /**
     * Loads the bundle's URL directly, bypassing the check in loadUrl. Nothing happens if the
     * bundle or key is missing.
     */
    override fun onReselected(bundle: Bundle?) {
        bundle?.getString(WebViewModel.KEY_URL)?.let {
            nonNullBinding.webView.loadUrl(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses safe calls because the binding may already be null when state is saved.
        _binding?.webView?.saveState(outState)
    }

}
