/*
 * Shows one resort page of the HTML reader in a WebView, and reuses a view the activity-scoped
 * view model cached for this page number when one exists. The page number comes from the fragment
 * arguments and keys both the view cache and the resort lookup. For each observed resort, a
 * coroutine checks on the IO dispatcher whether its file exists, shows a progress bar while it
 * does not, and loads the file's URI into an empty WebView. Link callbacks from the page go back
 * to the view model to open an article or another resort.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.resorts

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.obnomex.app.binding.WebViewBinding
import com.obnomex.app.epaper.webclient.ArticleWebViewClient
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.netzindianer.lr.R

class HtmlResortFragment : ResortsHiltFragment() {

    private val viewModel: HtmlReaderViewModel by activityViewModels()
    private val pageNumber: Int by lazy {
        requireArguments().getInt("kPageNumber")
    }

    /**
     * Page 3 gives the key "resort_3", so each page keeps its own cached view.
     */
    private val cacheKey by lazy { "resort_$pageNumber" }

    private var _binding: WebViewBinding? = null
    private val binding get() = _binding!!

    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Binding a cached root instead of inflating keeps the WebView content already loaded, and
        // the url check in onViewCreated then skips reloading it.
        viewModel.getCachedView(cacheKey)?.let {
            _binding = WebViewBinding.bind(it)
        } ?: kotlin.run {
            val view = inflater.inflate(R.layout.fragment_html_resort, container, false)
            _binding = WebViewBinding.bind(view)
        }
        binding.root.layoutTransition.setAnimateParentHierarchy(false)

        binding.webView.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }.settings.apply {
            binding.webView.webViewClient = WebClient()
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = false

        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is cached unless the activity is being recreated for a configuration change,
        // and the WebView is destroyed only when the activity is finishing.
        if (!requireActivity().isChangingConfigurations) viewModel.cacheView(cacheKey, binding.root)
        if (requireActivity().isFinishing) {
            binding.webView.apply {
                stopLoading()
                onPause()
                destroy()
            }
        }
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.getResortByPage(pageNumber)
            .observe(viewLifecycleOwner) { resort ->
                loadJob?.cancel()
                // Cancelling the previous job first means only the latest resort emission goes on
                // to update the binding.
                loadJob = lifecycleScope.launch {
                    try {
                        val resort2 = resort ?: return@launch

                        val resortFile = viewModel.getFileFor(resort2)
                        val fileExists = withContext(Dispatchers.IO) { resortFile.exists() }

                        binding.progressBar.isVisible = !fileExists // show progress, if file not exists

                        val uri: Uri = viewModel.getFileUri(resortFile)

                        // A non-null url means the WebView already shows a page, for example from
                        // a cached view. If the file is missing, nothing loads and the progress
                        // bar stays visible until a later emission finds the file.
                        if (fileExists && binding.webView.url == null) {
                            binding.webView.loadUrl(uri.toString())
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
    }

    /**
     * Passes both navigation callbacks to the shared view model, so the activity-level reader
     * handles them.
     */
    private inner class WebClient : ArticleWebViewClient() {
        override fun openArticle(articleId: String) {
            viewModel.openArticle(articleId)
        }

        override fun openPage(resortPath: String) {
            viewModel.openResort(resortPath)
        }
    }

    companion object {
        const val INITIAL_VALUE: Int = 0
    }
}
