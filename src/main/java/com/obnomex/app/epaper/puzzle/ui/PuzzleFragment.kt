package com.obnomex.app.epaper.puzzle.ui

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.obnomex.app.binding.FragmentPuzzleBinding
import com.obnomex.app.epaper.web.links.AppLinkWebClient
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.p4p.core.App
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class PuzzleFragment: HiltPuzzleFragment() {

    private val viewModel: WebViewModel by viewModels()
    private val cacheKey = "puzzleOverviewFragment"

    private var _binding: FragmentPuzzleBinding? = null

    private var cachedRoot: View? = null

    private val binding get() = _binding!!

    @Inject
    lateinit var puzzleWebViewClient: AppLinkWebClient

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // A cached root from this activity is reused, so the WebView keeps its loaded page when
        // the view is recreated.
        val old = viewModel.getCachedView(cacheKey)?.takeIf { ownerActivity(it) === requireActivity() }

        _binding = if (old != null) {
            FragmentPuzzleBinding.bind(old)
        } else {
            FragmentPuzzleBinding.inflate(inflater, container, false)
        }

        _binding!!.webView.apply {

            setBackgroundColor(Color.TRANSPARENT)

            webViewClient = puzzleWebViewClient

            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Appends a suffix to the default user agent so served pages can recognise this
            // WebView.
            settings.userAgentString = WebSettings.getDefaultUserAgent(App.get()) +
                                    " webview-acme"
            settings.databaseEnabled = true
            settings.allowFileAccess = true
            reloadOnLogin = false

        }

        return _binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cached before _binding is cleared, unless the activity is being recreated. The view model keeps
        // the root after this view is gone.
        if (!requireActivity().isChangingConfigurations) {
            viewModel.cacheView(cacheKey, _binding!!.root)
        }
        cachedRoot = _binding!!.root

        // Here the WebView is destroyed only when the activity is finishing. Otherwise the cached
        // root stays usable until the fragment itself is destroyed.
        if (requireActivity().isFinishing) {
            _binding!!.webView.apply {
                stopLoading()
                onPause()
                destroy()
            }
        }

        // After this, the binding getter throws until onCreateView runs again.
        _binding = null

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.resolvedUrl.observe(viewLifecycleOwner,
                Observer {
                    val webView = binding.webView
                    // Loads only while the WebView has no URL, so a reused WebView keeps its page
                    // and later emissions never reload it.
                    if (webView.url == null) {
                        webView.loadUrl(it)
                    }
                })

    }

    override fun onDestroy() {
        // The kept root is released with the fragment, unless finishing already destroyed it.
        if (!requireActivity().isFinishing) {
            cachedRoot?.let {
                FragmentPuzzleBinding.bind(it).webView.apply {
                    stopLoading()
                    onPause()
                    destroy()
                }
            }
        }
        cachedRoot = null
        super.onDestroy()
    }

    private fun ownerActivity(view: View): Activity? {
        var c = view.context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

}
