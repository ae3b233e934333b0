/*
 * Shows the puzzle page in a full-screen dialog WebView. When a view is created, it reuses a root
 * cached in the WebViewModel under the view model's url or inflates a new one, then sets up the
 * WebView. It observes resolvedUrl and loads that address only if the WebView has no page yet.
 * When the view is destroyed, the root is put back into the cache unless the activity is changing
 * configuration. The WebView is torn down if the activity is finishing.
 */
package com.obnomex.app.epaper.puzzle.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import com.obnomex.app.binding.PuzzleSingleBinding
import com.obnomex.app.epaper.web.links.BrowserWebClient
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.p4p.core.App
import javax.inject.Inject
import net.netzindianer.lr.R

/**
 * Full-screen dialog showing the puzzle in a web view.
 * The view is cached in the [WebViewModel] so the loaded page survives view recreation.
 */
class PuzzleSingleDialogFragment : HiltPuzzleSingleDialogFragment(), View.OnClickListener {

    @Inject
    lateinit var puzzleWebViewClient: BrowserWebClient

    private val owner by lazy(LazyThreadSafetyMode.NONE) { this@PuzzleSingleDialogFragment }
    private val viewModel by createViewModelLazy(
        viewModelClass = WebViewModel::class,
        storeProducer = { owner.viewModelStore },
        extrasProducer = { (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty },
        factoryProducer = { (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: defaultViewModelProviderFactory }
    )
    /**
     * Read once per fragment instance, so the lookup in onCreateView and the store in
     * onDestroyView use the same key.
     */
    private val cacheKey by lazy { viewModel.url }

    private val binding get() = _binding!!
    private var _binding: PuzzleSingleBinding? = null

    /**
     * Only the back button reacts; any other view is ignored.
     */
    override fun onClick(view: View?) {
        when (view) {
            binding.backButton -> dismiss()
            else -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog style must be set before the dialog is created, which is why this happens in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.App_DialogFragment_FullScreen)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // A cached root is bound rather than inflated, so its WebView keeps the page it already
        // loaded.
        val cachedView = viewModel.getCachedView(cacheKey)
        _binding = if (cachedView != null) {
            PuzzleSingleBinding.bind(cachedView)
        } else {
            PuzzleSingleBinding.inflate(inflater, container, false)
        }

        // Set again on every creation, because a cached root gets a new binding each time.
        binding.backButton.setOnClickListener(this)

        with(binding.webView) {
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = puzzleWebViewClient
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            with(settings) {
                javaScriptEnabled = true

                // allow js access to local store
                domStorageEnabled = true

                // add a trait in user agent
                userAgentString = "${WebSettings.getDefaultUserAgent(App.getInstance())} $USER_AGENT_TRAIT"

                // allow js access to local dbs
                setDatabaseEnabled(true)

                allowFileAccess = true
            }
            showConnectionError = false
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // During a configuration change the root is not cached.
        if (!requireActivity().isChangingConfigurations) viewModel.cacheView(cacheKey, binding.root)
        // Only when the activity is finishing is the WebView stopped, paused and destroyed.
        if (requireActivity().isFinishing) {
            binding.webView.run {
                stopLoading()
                onPause()
                destroy()
            }
        }
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.resolvedUrl.observe(viewLifecycleOwner) { webUrl ->
            with(binding.webView) {
                // A cached WebView already has a url, so it is not reloaded; repeated emissions
                // are ignored for the same reason.
                if (url == null) {
                    loadUrl(webUrl)
                }
            }
        }
    }

    companion object {
        private const val USER_AGENT_TRAIT = "webview-acme"
    }

}
