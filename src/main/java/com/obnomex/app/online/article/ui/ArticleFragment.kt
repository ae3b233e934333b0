/*
 * Shows an online article in a web view with toolbar buttons for back, share, bookmark, read-aloud
 * and a context menu, and ties it to OnlineArticleViewModel and the media browser service.
 * onCreateView inflates the layout and wires the buttons and web view, then onViewCreated binds
 * the view model's LiveData, which drives URL loading, button states, audio playback and screen
 * tracking. Every view getter resolves through rootView, so views exist only between onCreateView
 * and onDestroyView. When the view model offers an audio content receiver, the fragment starts the
 * media browser service for it and requests its audio items.
 */
package com.obnomex.app.online.article.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import com.obnomex.app.engine.audio.P4POnlineAudioContentReceiver
import com.obnomex.app.engine.audio.device.requestAudioItems
import com.obnomex.app.engine.audio.device.unregisterContentReceiver
import com.obnomex.app.epaper.tts.options.TtsOptionsDialog
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.FragmentListenerRegistry
import com.obnomex.app.online.article.OnlineArticleViewModel
import com.obnomex.app.online.article.ui.contextmenu.OnlineContextMenuFragment
import com.obnomex.app.online.article.webview.ArticleWebViewClient
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.util.DialogType
import com.obnomex.app.util.ui.FragmentListener
import com.obnomex.app.util.ui.ReselectListener
import com.obnomex.app.util.web.model.getUTMParameters
import com.obnomex.app.util.web.ui.NPGWebView
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.p4p.core.App
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class ArticleFragment : HiltArticleFragment(),
    View.OnClickListener,
    ReselectListener,
    FragmentListenerRegistry.FragmentListener,
    FragmentListener {

    /**
     * Each getter runs findViewById on every access through getRootView, so reading any of them
     * before onCreateView or after onDestroyView throws.
     */
    private val webView: NPGWebView get() = getRootView().findViewById<NPGWebView>(R.id.web_view)
    private val backButton: View get() = getRootView().findViewById<View>(R.id.back_button)
    private val shareButton: View get() = getRootView().findViewById<View>(R.id.share_button)
    private val bookmarkButton: View get() = getRootView().findViewById<View>(R.id.bookmark_button)
    private val ttsButton: View get() = getRootView().findViewById<View>(R.id.tts_button)
    private val swipeToRefresh: SwipeRefreshLayout get() = getRootView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
    private val contextMenuButton: View get() = getRootView().findViewById<View>(R.id.context_menu_button)

    val viewModel: OnlineArticleViewModel by viewModels()

    @Inject
    lateinit var customWebViewClient: ArticleWebViewClient

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    /**
     * Last receiver handed to the service; it is unregistered when the view model later emits a
     * null receiver.
     */
    private var contentReceiver: P4PAudioContentReceiver? = null

    private var rootView: View? = null

    /**
     * Walks back through the web view's own history first and leaves the screen only when there is
     * no earlier page.
     */
    private fun goBackOrExit() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            findNavController().navigateUp()
        }
    }

    /**
     * Enabled at construction and again in each onViewCreated, disabled in onDestroyView; it is
     * registered with viewLifecycleOwner, so the dispatcher drops it with the view.
     */
    private val onBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBackOrExit()
            }
        }

    /**
     * isActivated on the read-aloud button marks that the options dialog is open; it is cleared
     * when that dialog is reported here.
     */
    override fun onFragmentSelected(fragment: Fragment) {
        if (fragment is TtsOptionsDialog) ttsButton.isActivated = false
    }

    override fun onFragmentChanged(fragment: Fragment?) {
        if (fragment is TtsOptionsDialog) {
            val ttsButtonView = view?.findViewById<View>(R.id.tts_button)
            if (ttsButtonView != null) ttsButton.isActivated = true
        }
    }

    override fun onClick(view: View) {
        if (view == backButton) {
            goBackOrExit()
        } else if (view == shareButton) {
            val url = webView.url
            // Without a loaded URL nothing is shared and no share is tracked.
            if (url === null) return
            ShareCompat.IntentBuilder(requireContext()).apply {
                setType("text/plain")
                setText(url)
                startChooser()
            }
            val currentArticle = viewModel.currentArticle.value
            if (currentArticle != null) {
                trackingManager.trackArticleShared(currentArticle)
            }
        } else if (view == bookmarkButton) {
            // Users without an active subscription are sent to the not-logged-in screen instead of
            // bookmarking.
            val hasActiveAbo = viewModel.hasActiveAbo

            if (!hasActiveAbo) {
                viewModel.navigateTo(R.id.action_global_fragment_not_logged_in)
            } else if (hasActiveAbo) {
                // isActivated mirrors isBookmarked and isSelected mirrors "cannot be bookmarked",
                // so the removed dialog shows for a bookmarked article, the added dialog only for
                // an unbookmarked one that can be bookmarked, and the toggle runs in every
                // subscribed case.
                if (bookmarkButton.isActivated) {
                    DialogType.showDialog(DialogType.ARTICLE_BOOKMARK_REMOVED)
                } else if (bookmarkButton.isActivated.not() && bookmarkButton.isSelected.not()) {
                    DialogType.showDialog(DialogType.ARTICLE_BOOKMARKED)
                }
                viewModel.toggleBookmark()
            }
        } else if (view == ttsButton) {
            // isSelected is true while the view model has no current audio item, so the options
            // dialog opens only once audio is available.
            when {
                ttsButton.isSelected.not() -> OnlineArticleFragment()
                    .show(childFragmentManager, "TTSOptionsDialogFragment")
                ttsButton.isSelected -> DialogType.showDialog(DialogType.TTS_NOT_AVAILABLE)
            }
        } else if (view == contextMenuButton) {
            OnlineContextMenuFragment().show(childFragmentManager, "ContextMenuFragment")
        }
    }

    private fun getRootView(): View {
        // Throws if called while no view is inflated.
        return rootView!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_online_article, container, false)

        backButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        bookmarkButton.setOnClickListener(this)
        // Both buttons start selected, meaning unavailable, until canBeBookmarked and
        // currentAudioItem emit.
        bookmarkButton.isSelected = true
        contextMenuButton.setOnClickListener(this)
        ttsButton.apply {
            setOnClickListener(this@ArticleFragment)
            isSelected = true
            // After recreation the dialog may still be attached to childFragmentManager, so the
            // active state is restored from it.
            isActivated = childFragmentManager.findFragmentByTag("TTSOptionsDialogFragment") != null
        }

        webView.apply {
            webViewClient = customWebViewClient
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            this.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // The platform default user agent is kept and a fixed marker is appended, so pages
                // can tell requests from this app.
                userAgentString = WebSettings.getDefaultUserAgent(App.getInstance()) + " webview-obnomex"
                databaseEnabled = true
                allowFileAccess = true
            }
            appendFontLevel = true
        }

        return getRootView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback stops when the fragment is really destroyed, but survives a configuration
        // change such as rotation.
        if (this.activity?.isChangingConfigurations == false) {
            val mediaController = MediaControllerCompat.getMediaController(requireActivity())
            mediaController?.transportControls?.stop()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Teardown order: detach the back handler and page listener before the web view is stopped
        // and destroyed, then drop rootView so the getters can no longer reach the dead views.
        onBackPressedCallback.isEnabled = false
        customWebViewClient.clearPageFinishedListener()
        webView.apply {
            stopLoading()
            onPause()
            destroy()
        }
        rootView = null
    }

    /**
     * The fallback value is parsed as a URI and its last path segment taken as the article id,
     * e.g. a path ending in "/12345" gives 12345; a missing key or non-numeric segment changes
     * nothing.
     */
    override fun onReselected(params: Bundle?) {
        params?.run {
            getString(WebViewModel.articleIdFallbackKey)?.let { articleIdFallback ->
                Uri.parse(articleIdFallback).lastPathSegment?.toIntOrNull()?.let {
                    viewModel.updateArticleId(it, this.getUTMParameters())
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses a null-safe lookup because state may be saved after the view is already gone.
        rootView?.findViewById<NPGWebView>(R.id.web_view)?.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The media callback is registered for the started period only and removed again in
        // onStop.
        viewModel.registerMediaCallback(requireActivity())
    }

    override fun onStop() {
        super.onStop()
        viewModel.unregisterMediaCallback(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onBackPressedCallback.isEnabled = true
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)

        // The refresh spinner stops when any page finishes loading, both after pull-to-refresh and
        // after an ordinary load.
        customWebViewClient.setPageFinishedListener {
            swipeToRefresh.isRefreshing = false
        }

        swipeToRefresh.apply {
            setOnRefreshListener {
                webView.reload()
            }
        }

        // bind to viewmodel
        viewModel.apply {
            setCurrentArticleIdSource(customWebViewClient.fontSize)

            // Only the first URL emission gets the saved state, so the web view restores its
            // history once; later emissions load normally.
            var pendingState = savedInstanceState
            articleUrl.observe(viewLifecycleOwner, Observer { url ->
                restoreOrLoadUrl(this@ArticleFragment, url, pendingState)
                pendingState = null
            })

            isBookmarked.observe(viewLifecycleOwner, Observer { isBookmarked ->
                bookmarkButton.isActivated = isBookmarked == true
            })

            canBeBookmarked.observe(viewLifecycleOwner,
                Observer { canBeBookmarked ->
                    bookmarkButton.isSelected = canBeBookmarked != true
                })

            audioContentReceiver.observe(viewLifecycleOwner, Observer { contentReceiver ->
                onContentReceiverReady(contentReceiver)
            })

            currentAudioItem.observe(viewLifecycleOwner, Observer { item ->
                ttsButton.isSelected = item == null
            })

            // Playback is started only when takeValue yields an item, playing its media id with
            // the attached extras.
            onArticlePlay.observe(viewLifecycleOwner, Observer { countedEvent ->
                countedEvent.takeValue()?.let { (item, extras) ->
                    MediaControllerCompat.getMediaController(requireActivity())
                        ?.transportControls?.playFromMediaId(item.mediaId, extras)
                }
            })

            // Each article change updates the tracking content entity and records a screen view
            // with the article title, which may be null.
            currentArticle.observe(viewLifecycleOwner, Observer { article ->
                trackingManager.updateArticleContentEntity(article)
                trackingManager.trackScreenView(article?.title)
            })
        }
    }

    /**
     * A null receiver only unregisters the previous one; contentReceiver itself keeps its old
     * value.
     */
    private fun onContentReceiverReady(receiver: P4POnlineAudioContentReceiver?) {
        if (receiver == null) {
            val oldReceiver = contentReceiver
            if (oldReceiver != null)
                (activity as? AppCompatActivity)?.let {
                    it.unregisterContentReceiver(oldReceiver)
                }
        } else {
            // The content resolver is registered with the browser service and its id is passed in
            // the intent so the service can find it, together with the document id and the
            // online-TTS flag.
            val resolverId = P4PMediaBrowserService.loadContentResolver(receiver.contentResolver)
            val intent = Intent(activity, NPGMediaBrowserService::class.java) // Build the intent
            intent.action = "net.netzindianer.lr.p4pmediabrowser.action.UPDATE_DOCUMENT"
            intent.putExtra("documentId", receiver.contentId)
            intent.putExtra("contentResolverId", resolverId)
            intent.putExtra("extraOnlineTTS", true)

            try {
                // Start the service
                (activity as? AppCompatActivity)?.let {
                    it.startService(intent)
                    it.requestAudioItems(receiver, receiver.contentId)
                    contentReceiver = receiver
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    companion object {
        const val DEFAULT_ARTICLE_INDEX = 0

        @JvmStatic
        private fun restoreOrLoadUrl(fragment: ArticleFragment, url: String, savedInstanceState: Bundle?) {
            // With saved state the web view's history is restored instead of loading the URL
            // again.
            if (savedInstanceState != null) {
                fragment.webView.restoreState(savedInstanceState)
            } else {
                // load only when the web view has no url yet or shows another one
                fragment.webView.let {
                    // Loads when the view is empty or its original URL differs, e.g. a reload of
                    // the same article URL after the view already shows it does nothing.
                    if (it.url.isNullOrEmpty()) {
                        it.loadUrl(url)
                    } else if (it.originalUrl != url) {
                        it.loadUrl(url)
                    }
                }
            }
        }
    }
}
