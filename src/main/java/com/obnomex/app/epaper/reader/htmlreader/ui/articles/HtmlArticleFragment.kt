/*
 * Shows one article as a local HTML file in a WebView and keeps that view in the activity-scoped
 * view model so it can be reused across view recreations. onCreateView reuses a cached root or
 * inflates a new one, configures the WebView and registers this fragment for web events.
 * onViewCreated loads the article file once it exists, and onDestroyView either caches the root or
 * destroys the WebView.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.articles

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.obnomex.app.binding.NPGWebViewBinding
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel
import com.obnomex.app.epaper.webclient.ArticleWebViewClient
import com.obnomex.app.util.web.model.WebEvent
import com.obnomex.app.util.webview.WebMessageBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.netzindianer.lr.R
import org.json.JSONObject

class HtmlArticleFragment : HiltArticlesFragment(), WebMessageBridge.Listener {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    private val viewModel: HtmlReaderViewModel by activityViewModels()

    private val articleId by lazy { requireArguments().getString("kArticleId", "") }

    /**
     * Each article gets its own cache entry; for example, id "42" yields "article_42".
     */
    private val cacheKey by lazy {
        "article_" + articleId
    }

    private var binding: NPGWebViewBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Rebinding a cached root keeps its WebView and the page it already loaded.
        binding = viewModel.getCachedView(cacheKey)?.let {
            NPGWebViewBinding.bind(it)
        } ?: NPGWebViewBinding.bind(inflater.inflate(R.layout.fragment_html_article, container, false))
        binding!!.webView.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            with(settings) {
                // Article links are handled by ArticleOpener, which hands the id to the view
                // model.
                webViewClient = ArticleOpener()
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
            }
            addInterfaceListener(this@HtmlArticleFragment)
            showConnectionError = false
            reloadOnLogin = false
        }
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is cached only while the parent fragment stays and the activity is not
        // recreated for a configuration change; otherwise the entry is dropped and the WebView
        // torn down.
        if(!requireParentFragment().isRemoving && !requireActivity().isChangingConfigurations){
            viewModel.cacheView(cacheKey, binding!!.root)
        }else{
            viewModel.removeViewFromCache(cacheKey)
            with(binding!!.webView) {
                stopLoading()
                onPause()
                destroy()
            }
        }
        binding = null
    }

    private var loadJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.getArticleById(articleId).observe(viewLifecycleOwner) { it ->
            loadJob?.cancel()
            // Each new emission cancels the previous load, so only the latest article value is
            // applied.
            loadJob = lifecycleScope.launch{
                    try {
                        it ?: return@launch
                        val file = viewModel.getFileFor(it)
                        val exists = withContext(Dispatchers.IO) { file.exists() }

                        // The spinner stays visible until the file exists, and a later emission
                        // repeats this check.
                        binding!!.progressBar.visibility = if(exists) View.GONE else View.VISIBLE
                        val fileUri = viewModel.getFileUri(file)
                        // A reused WebView already has a URL and is not reloaded.
                        if (exists && binding!!.webView.url == null) {
                            binding!!.webView.loadUrl(fileUri.toString())
                        }
                    }catch (t : Throwable){
                        t.printStackTrace()
                    }
            }
        }
    }

    private inner class ArticleOpener : ArticleWebViewClient() {
        override fun openArticle(articleId: String) {
            viewModel.openArticle(articleId)
        }
    }

    override fun onWebEvent(event: WebEvent) {
        val viewPager = requireActivity().findViewById<ViewPager2>(R.id.articles_view_pager)
        // A touch starting inside the page stops the pager from swiping until touchend or
        // touchcancel re-enables it.
        if (event.name == "originalEvent") {
            val type = (event.data as JSONObject).getString("type")
            if (type == "touchstart"){
                viewPager.isUserInputEnabled = false
            }else if(type == "touchend" || type == "touchcancel"){
                viewPager.isUserInputEnabled = true
            }
        }
    }
}
