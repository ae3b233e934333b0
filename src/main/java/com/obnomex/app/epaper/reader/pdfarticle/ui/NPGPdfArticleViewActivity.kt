/*
 * Shows the articles of one downloaded PDF issue as swipeable pages, each rendered in a WebView
 * that receives its article data and light/dark mode through JavaScript dispatch calls. Image
 * requests from those pages are intercepted and served from Glide. Toolbar buttons, a side drawer
 * and navigation events all feed the view models, which in turn drive the title, bookmark and TTS
 * button states through LiveData observers. Audio is bound in setupViews, connected in onStart,
 * and disconnected in onStop. Content items are requested in onResume and the receiver is
 * unregistered in onPause, so each step is undone in the matching lifecycle callback.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonParser
import com.obnomex.app.engine.audio.device.bindMediaBrowser
import com.obnomex.app.engine.audio.device.connectAudio
import com.obnomex.app.engine.audio.device.disconnectAudio
import com.obnomex.app.engine.audio.device.requestAudioItems
import com.obnomex.app.engine.audio.device.unregisterContentReceiver
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.tts.options.TtsOptionsDialog
import com.obnomex.app.epaper.reader.pdfarticle.viewmodel.PdfArticleViewModel
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel
import com.obnomex.app.main.common.InfoDialogFragment
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.FragmentListenerRegistry
import com.obnomex.app.intents.ConsumableEvent as Event
import com.obnomex.app.util.DateUtils
import com.obnomex.app.util.DialogType
import com.obnomex.app.util.ui.FragmentListener
import com.obnomex.app.util.ui.NPGViewPager
import com.obnomex.app.util.web.model.WebEvent
import com.obnomex.app.util.web.ui.NPGWebView
import com.obnomex.app.util.webview.WebMessageBridge
import com.obnomex.audio.MediaControllerManager
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.audio.gui.MobileDataUsageDialog
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import app.template.PdfMedia
import app.tracking2.ListArticleTracker
import com.obnomex.pdf.PdfSettings
import com.obnomex.pdf.PdfArticleViewActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import net.netzindianer.lr.R

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import org.json.JSONObject

/**
 * Serves as the click listener for every toolbar button and as the page-change listener for the
 * pager. It also owns a FragmentListenerRegistry, which is notified for each attached fragment and
 * cleared in onDestroy.
 */
@AndroidEntryPoint
class NPGPdfArticleViewActivity: Hilt_NPGPdfArticleViewActivity(), View.OnClickListener,
    FragmentListener, FragmentListenerRegistry.RegistryOwner {

    /**
     * Each view is looked up once, on first access, and then cached, so none may be read before
     * setContentView has run in setupViews.
     */
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout)  }
    private val pagerView by lazy { findViewById<ViewPager>(R.id.view_pager)  }
    private val backButton by lazy { findViewById<View>(R.id.back_button) }
    private val menuButton by lazy { findViewById<View>(R.id.menu_button) }
    private val shareButton by lazy { findViewById<View>(R.id.share_button) }
    private val bookmarkButton by lazy { findViewById<View>(R.id.bookmark_button) }
    private val ttsButton by lazy { findViewById<View>(R.id.tts_button) }
    private val contextMenuButton by lazy { findViewById<View>(R.id.context_menu_button) }
    private val txtArticleTitle by lazy { findViewById<TextView>(R.id.txt_article_title) }
    /**
     * The cast throws if the nav host fragment is missing or has another type; it is only reached
     * from handleNavigationEvent.
     */
    private val navController by lazy {
        (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as NavHostFragment).navController
    }

    @Inject lateinit var trackingManager: AnalyticsTracker2

    /**
     * Built on first use from the article list and issue id, so it reflects the articles present
     * at that moment; the same instance is handed out by createPageHandler.
     */
    private val articleTracker by lazy { ListArticleTracker(articles, getIssueId()) }
    override fun createPageHandler() = articleTracker

    private val pdfArticleViewModel by viewModels<PdfArticleViewModel>()
    private val drawerViewModel by viewModels<PdfDrawerViewModel>()
    private val listenerRegistry = FragmentListenerRegistry()
    override val registry: FragmentListenerRegistry
        get() = listenerRegistry

    /**
     * Lazy so the view model and PDF media exist before it is built; the one instance is
     * registered in onResume and unregistered in onPause.
     */
    private val audioReceiver by lazy {
        P4PAudioContentReceiver(
            pdfArticleViewModel,
            getPdfMedia(),
            getIssueId()
        )
    }

    /**
     * Null only when there is no intent; onDestroy compares with true, so null behaves like false.
     */
    private val openedDirectly by lazy {
        intent?.getBooleanExtra("pdfArticleViewOpenedDirectly", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Sets the shared static exitRequested flag every time this activity is created, including
        // after recreation.
        PdfArticleViewActivity.exitRequested = true
    }

    /**
     * Each registration here is undone in onStop in reverse order; the posted event carries the
     * issue id so the current playlist can be matched to this issue.
     */
    override fun onStart() {
        super.onStart()
        connectAudio()
        pagerView.addOnPageChangeListener(this)
        pdfArticleViewModel.registerMediaCallback(this)
        EventPoster.post("evNPGRequestCurrentPlaylist", getIssueId())
    }

    override fun onResume() {
        super.onResume()
        MediaControllerManager.enableVolumeControl(this)
        // Requests audio items for this issue on every resume because the receiver is unregistered
        // on each pause.
        requestAudioItems(audioReceiver, getIssueId())
        // Re-pushes the pager position so the view model is in sync after the activity returns to
        // the foreground.
        pdfArticleViewModel.setCurrentArticleIdx(selectedIdx)
    }

    override fun onPause() {
        super.onPause()
        unregisterContentReceiver(audioReceiver)
    }

    override fun onStop() {
        super.onStop()
        pdfArticleViewModel.unregisterMediaCallback(this)
        pagerView.removeOnPageChangeListener(this)
        disconnectAudio()
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaControllerManager.release(this)
        listenerRegistry.clearListeners()

        // Only a directly opened viewer clears the drawer selection and stops playback; otherwise
        // audio keeps running after the activity is destroyed.
        if (openedDirectly == true) {
            drawerViewModel.clearSelection()
            MediaControllerCompat.getMediaController(this)?.let { mediaController ->
                mediaController.transportControls.stop()
            }
        }
    }

    override fun onFragmentSelected(fragment: Fragment) {
        // Pairs with onAttachFragment, which activates the TTS button when this dialog attaches.
        if(fragment is TtsOptionsDialog) {
            ttsButton.isActivated = false
        }
    }

    /**
     * Keeps the tracker, the view model and selectedIdx on the same position whenever the user
     * swipes or the pager is moved in code.
     */
    override fun onPageSelected(position: Int) {
        articleTracker.setCurrentItem(position)
        pdfArticleViewModel.setCurrentArticleIdx(position)
        selectedIdx = position
    }

    /**
     * One pager page. It reads its position from arguments or saved state and renders the article
     * at that position in a WebView.
     */
    class ArticleFragment: PdfArticleViewActivity.ArticleFragment2(), WebMessageBridge.Listener {
        private val pagerView by lazy {
            activity?.findViewById<NPGViewPager>(R.id.view_pager)
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View?
        {
            // Saved state wins over arguments; both use the key "fragmentIdxARG", and
            // requireArguments throws if createFragment's bundle is absent.
            fragmentIdx = if(savedInstanceState != null) {
                savedInstanceState.getInt("fragmentIdxARG")
            } else {
                requireArguments().getInt("fragmentIdxARG")
            }

            // The WebView is created in code and returned as the fragment's whole view; background
            // color 0 makes it transparent, and this fragment receives its web events.
            webView = NPGWebView(requireActivity())
                .apply {
                    webViewClient = ArticleWebViewClient()
                    showConnectionError = false
                    reloadOnLogin = false
                    setBackgroundColor(0)
                    addInterfaceListener(this@ArticleFragment)
                    with(settings) {
                        // JavaScript is required because article data and theme are delivered as
                        // javascript: URLs calling webInterface.dispatch.
                        javaScriptEnabled = true
                        allowFileAccess = true
                        @Suppress("DEPRECATION")
                        allowUniversalAccessFromFileURLs = false
                    }
                }
            reloadIfFontChanged()
            return webView
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Observed with the view lifecycle, so theme updates stop when the view is destroyed
            // and resume with a new view.
            viewModel()?.isLightThemeStyle?.let {
                it.observe(viewLifecycleOwner) { isLightTheme ->
                    setupTheme(isLightTheme)
                }
            }
        }

        // Paging is disabled while a touch gesture runs inside the article page.
        override fun onWebEvent(event: WebEvent) {
            // Only "originalEvent" is handled. Its data is cast to JSONObject and its "type" read,
            // so other payload shapes throw. Any type besides touchstart, touchend and
            // touchcancel, for example touchmove, leaves the swipe state as it is.
            if(event.name == "originalEvent") {
                (event.data as JSONObject).getString("type")
                    .let {
                        if (it == "touchstart") {
                            pagerView?.setSwipeEnabled(false)
                        } else if(it == "touchend" || it == "touchcancel") {
                            pagerView?.setSwipeEnabled(true)
                        }
                    }
            }
        }

        /**
         * Returns null when the host is not this activity or the item is not an ArticleItem; get
         * throws for an index outside the list.
         */
        private fun currentArticle() = (activity as? NPGPdfArticleViewActivity)
            ?.articles?.get(fragmentIdx) as? PdfMedia.ArticleItem

        private fun viewModel() = (activity as? NPGPdfArticleViewActivity)?.pdfArticleViewModel

        /**
         * Serialises the event to JSON and runs it as a dispatch call in the page, so it has
         * effect only once the page script is loaded.
         */
        private fun sendLightMode(webView: WebView, isLightMode: Boolean) {
            WebEvent("lightMode", isLightMode).apply {
                webView.loadUrl("javascript:webInterface.dispatch(${this.toJSON()})")
            }
        }

        private fun setupTheme(isLightTheme: Boolean) = sendLightMode(webView, isLightTheme)

        private inner class ArticleWebViewClient : WebViewClient() {

            // Sends the article data first and the theme second, both only after the page has
            // finished loading.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // The article JSON is re-parsed into a Gson object so that releaseDate, a
                // dd.MM.yyyy string from the arguments defaulting to empty, can be added before
                // sending.
                val articleWithReleaseDate = JsonParser.parseString(currentArticle()?.json.toString()).asJsonObject.apply {
                    val releaseDate = requireArguments().getString("kArgReleaseDate", "")
                    addProperty("releaseDate", releaseDate)
                }
                WebEvent("setArticleData", articleWithReleaseDate).apply {
                    view.loadUrl("javascript:webInterface.dispatch(${this.toJSON()})")
                }

                // Uses the current isLightTheme value directly; later changes arrive through the
                // LiveData observer in onViewCreated.
                viewModel()?.let { viewModel ->
                    viewModel.isLightTheme.let {
                        sendLightMode(view, it)
                    }
                }
            }

            // Loads the image through Glide after putting the issue id into the template path.
            private fun loadHtmlImage(mimeType: String, uri: Uri, as_format: Bitmap.CompressFormat): WebResourceResponse? {
                var bitmap: Bitmap? = null
                val uri = uri.toString()
                // The issue id defaults to -1 when absent; every literal "avHtmlTemplate" in the
                // URI is replaced, so ".../avHtmlTemplate/a.jpg" with id 42 becomes
                // ".../42/a.jpg".
                val avHtmlTemplate = requireArguments().getInt("kArgIssueId", -1)
                val url = uri.replace("avHtmlTemplate", avHtmlTemplate.toString())

                try {
                    // submit().get() blocks until Glide finishes, which is possible because
                    // WebView calls shouldInterceptRequest off the main thread; any error leaves
                    // bitmap null.
                    bitmap = Glide.with(App.getInstance())
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .load(url)
                        .submit()
                        .get()
                } catch (ex: Throwable) { }

                // Re-encodes at quality 100 into memory; returning null lets the caller fall back
                // to the WebView's own loading.
                if (bitmap != null){
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bitmap.compress(as_format, 100, byteArrayOutputStream)
                    val byteArray = byteArrayOutputStream.toByteArray()
                    return WebResourceResponse(mimeType, "UTF-8", ByteArrayInputStream(byteArray))
                }
                return null
            }

            // Chooses by the suffix of the last path segment, which excludes the query string. The
            // match is case-sensitive, so "a.png" is intercepted but "a.PNG" is not.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                var result: WebResourceResponse? = null
                val lastPathValue: String? = request.url.lastPathSegment
                if(lastPathValue != null) {
                    result = if (lastPathValue.endsWith(".jpg") ||
                        lastPathValue.endsWith(".jpeg")
                        ) {
                        loadHtmlImage("image/jpg", request.url, Bitmap.CompressFormat.JPEG)
                    }
                    else if(lastPathValue.endsWith(".png")) {
                        loadHtmlImage("image/png", request.url, Bitmap.CompressFormat.PNG)
                    } else {
                        null
                    }
                }
                // Non-image requests and failed image loads both reach the default handler.
                return result ?: super.shouldInterceptRequest(view, request)
            }
        }
    }

    /**
     * Each page gets its index, the issue release date formatted as dd.MM.yyyy, and the issue id,
     * which the image loader substitutes into URLs.
     */
    override fun createFragment(index: Int): PdfArticleViewActivity.ArticleFragment2 {
        return ArticleFragment().apply {
            arguments = bundleOf(
                "fragmentIdxARG" to index,
                "kArgReleaseDate" to DateUtils.formatDate(pdfReleaseDate, "dd.MM.yyyy"),
                "kArgIssueId" to getIssueId()
            )
        }
    }

    /**
     * Flattens the articles of all pages, in page order, into one list. It then records the
     * position of the requested article as "pdfSelectedMediaIdx" on the intent. No extra is added
     * when the id is missing or unmatched, and the method always returns true.
     */
    override fun loadCustomSet(articlesToFill: MutableList<PdfMedia.ArticleItem2>, intent: Intent?): Boolean {

        val selectedArticleId = intent?.getStringExtra("pdfSelectedArticleId")

        for(i in 0 until pdfMedia.pageCount) {
            pdfMedia.articlesAt(i)?.let {
                articlesToFill.addAll(it)
            }
        }

        // For example, with 2 articles on page 0 and 3 on page 1, selecting the second article of
        // page 1 yields index 3.
        val idx = articlesToFill.indexOfFirst { (it as? PdfMedia.ArticleItem)?.id == selectedArticleId }
        if(idx != -1) {
            intent?.putExtra("pdfSelectedMediaIdx", idx)
        }

        return true
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // Nothing is set up while finishing. The theme is chosen before setContentView so that the
        // inflated layout uses it.
        if(!isFinishing) {
            setTheme(if(pdfArticleViewModel.isLightTheme) R.style.EpaperTheme_Light else R.style.AppTheme_ArticleReader)
            setContentView(R.layout.activity_pdf_article_view)
            pagerAdapter = PageAdapter(supportFragmentManager)
            val pager: ViewPager = pagerView
            pager.apply {
                // The pager does not save its own state; the position is carried by selectedIdx
                // instead.
                isSaveEnabled = false
                adapter = pagerAdapter
                viewPager = pager
            }

            backButton.setOnClickListener(this)
            menuButton.setOnClickListener(this)
            shareButton.setOnClickListener(this)
            bookmarkButton.setOnClickListener(this)
            contextMenuButton.setOnClickListener(this)
            ttsButton.run {
                setOnClickListener(this@NPGPdfArticleViewActivity)
                // After recreation the button state is restored from whether the dialog is still
                // present, found by the same tag onClick uses.
                isActivated = supportFragmentManager.findFragmentByTag("TTSOptionsDialogFragment") != null
            }

            getPdfMedia()?.let {
                pdfArticleViewModel.parse(it)
            }

            // Both drawer streams go through handleEvent, which tells them apart by the type of
            // value they carry.
            drawerViewModel.articleClicks.observe(this) { handleEvent(it) }
            drawerViewModel.overlayVisible.observe(this) { handleEvent(it) }

            bindMediaBrowser(savedInstanceState)
            pdfArticleViewModel.currentAudioItem.observe(this) {
                // isSelected is true when there is no audio item; onClick then shows the "not
                // available" dialog instead of the options.
                ttsButton.isSelected = it == null
            }
            pdfArticleViewModel.isBookmarked.observe(this) {
                bookmarkButton.isActivated = it
            }
            pdfArticleViewModel.onNavigationEvent.observe(this) {
                handleNavigationEvent(it)
            }
            // The value is taken once and cast unchecked to an item/extras pair; playback starts
            // by media id only when a media controller is attached.
            pdfArticleViewModel.onArticlePlay.observe(this) {
                (it.takeValue() as Pair<AudioContentItem, Bundle>?)
                    .let { value ->
                        if(value != null) {
                            MediaControllerCompat.getMediaController(this)?.let {
                                it.transportControls.playFromMediaId(value.first.getMediaId(), value.second)
                            }
                        }
                    }
            }
            pdfArticleViewModel.currentArticle.observe(this) { setupWith(it) }
            // The playback info bundle becomes the dialog's arguments; taking the value once
            // prevents a second dialog on re-observation.
            pdfArticleViewModel.onMobileDataUsageDetected.observe(this) { consumable ->
                consumable.takeValue()?.let { playbackInfo ->
                    val dialog = MobileDataUsageDialog()
                    dialog.arguments = playbackInfo
                    dialog.show(supportFragmentManager, "playerMobileDataUsageDialog")
                }
            }
        }
    }

    /**
     * Clears focus from a focused TextInputEditText when a touch lands outside its on-screen
     * rectangle; raw coordinates match the global rect. The event is always passed on to super
     * afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return (currentFocus as? TextInputEditText)?.let { textField ->
            val r = Rect()
            textField.getGlobalVisibleRect(r)
            if (!r.contains(ev.rawX.toInt(), ev.rawY.toInt()))
                textField.clearFocus()
        }.let {
            super.dispatchTouchEvent(ev)
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if(fragment is TtsOptionsDialog) {
            // The button is only touched when it exists in the current layout, since a dialog can
            // attach before setupViews has run.
            findViewById<View>(R.id.tts_button)?.let {
                ttsButton.isActivated = true
            }
        } else if(fragment is InfoDialogFragment) {
            // After a successful login the pending bookmark stored by onClick for users without
            // hasActiveAbo is applied once the dialog is dismissed.
            if(fragment.tag == DialogType.LOGIN_SUCCESSFUL.label) {
                fragment.addDismissListener(object : InfoDialogFragment.DismissListener {
                    override fun onDialogDismissed(dialog: DialogFragment) {
                        pdfArticleViewModel.togglePendingBookmark(
                            getGroupId(),
                            getIssueId()
                        )
                    }
                })
            }
        }
        // Every attached fragment is reported to the registry, whatever its type.
        listenerRegistry.notifyFragment(fragment)
    }

    override fun onBackPressed() {
        // An open end drawer is closed first; back navigation only happens when it is already
        // closed.
        if(!drawerLayout.isDrawerOpen(GravityCompat.END)) {
            super.onBackPressed()
        } else {
            closeDrawer()
        }
    }

    private fun closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.END)
    }

    override fun onClick(view: View?) {
        when(view) {
            backButton -> onBackPressed()
            menuButton -> drawerLayout.openDrawer(GravityCompat.END)
            bookmarkButton -> {
                // Without an active subscription, only the current position is stored as pending
                // and applied after login; nothing is toggled now.
                if (!pdfArticleViewModel.hasActiveAbo) {
                    pdfArticleViewModel.setPendingBookmark(viewPager.currentItem)
                } else {
                    // isActivated mirrors isBookmarked, so an activated button means this tap
                    // removes the bookmark; tracking only runs when a bookmark is added.
                    if(bookmarkButton.isActivated) {
                        DialogType.showDialog(DialogType.ARTICLE_BOOKMARK_REMOVED)
                    } else {
                        DialogType.showDialog(DialogType.ARTICLE_BOOKMARKED)
                    }
                    if(!bookmarkButton.isActivated) {
                        pdfArticleViewModel.getArticleAt(viewPager.currentItem)?.let {
                            val category = it.json.optString("category", "")
                            val articleId = it.id
                            trackingManager.trackPageBookmarkById(articleId, category, DateUtils.formatDate(getPdfReleaseDate(), "dd.MM.yyyy"))
                        }
                    }

                    // The toggle runs after the dialog and tracking, which read the button's state
                    // from before the change.
                    pdfArticleViewModel.toggleBookmark(
                        viewPager.currentItem,
                        getGroupId(),
                        getIssueId()
                    )
                }
            }
            shareButton -> {
                pdfArticleViewModel.shareArticle()
            }
            ttsButton -> {
                if(ttsButton.isSelected) {
                    DialogType.showDialog(DialogType.TTS_NOT_AVAILABLE)
                } else {
                    // The tag must match the one checked in setupViews to restore the button
                    // state.
                    PdfArticleFragment().show(supportFragmentManager, "TTSOptionsDialogFragment")
                }
            }
            contextMenuButton -> {
                // A theme change finishes this activity and starts it again with the same intent,
                // so setupViews picks the theme from the view model on the new instance.
                val contextMenuFragment = PdfContextMenuFragment().apply {
                    setOnCheckedChange {
                        setTheme(
                            if(it)
                                R.style.EpaperTheme_Light
                            else R.style.AppTheme_ArticleReader
                        )
                        finish()
                        this.startActivity(intent)
                    }
                }
                contextMenuFragment.show(supportFragmentManager, "ContextMenuFragment")
            }
        }
    }

    /**
     * A DrawerArticle moves the pager to the article with the matching articleId and closes the
     * drawer; an unmatched id does nothing. A Boolean from overlayVisible only closes the drawer.
     */
    private fun handleEvent(event: Event.CountedEvent<*>) {
        when(val value = event.takeValue()) {
            is DrawerArticle -> {
                val drawerId = value.drawerId
                val index = articles.indexOfFirst {
                    (it as? PdfMedia.ArticleItem)?.articleId == drawerId
                }

                if(index >= 0) {
                    selectedIdx = index
                    viewPager.setCurrentItem(index, true)
                    closeDrawer()
                }
            }
            is Boolean -> {
                closeDrawer()
            }
            else -> {}
        }
    }

    /**
     * Navigation happens only for a consumable value holding an Int destination; other events and
     * payloads are ignored.
     */
    private fun handleNavigationEvent(event: Event?) {
        if(event is Event.ConsumableValue<*>) {
            (event.consumeValue() as? Int)?.let {
                navController.navigate(it, event.bundle, event.navigation, event.navOptions)
            }
        }
    }

    /**
     * The header shows the article's category string, while the "title" attribute is only used as
     * the tracked screen name.
     */
    private fun setupWith(article: PdfMedia.ArticleItem) {

        val articleNumber = article.json.optString("category", "")
        txtArticleTitle.text = articleNumber

        val articleName = article.getAttribute("title")
        val category = article.json.optString("category", "")
        trackingManager.updateArticleContentEntityFromId(article.id, category, getPdfReleaseDate())
        trackingManager.trackScreenView(articleName)
    }

    /**
     * Opens the article viewer for one issue. The !! throws when no document has the given pdfId,
     * and that error, like any other failure here, is printed and reported as false.
     */
    companion object {
        @JvmStatic
        fun openArticle(context: Activity, articleId: String, pdfId: Int): Boolean {
            return try {
                val issue = App.getInstance()
                    .currentAppContext
                    ?.pageConfig
                    ?.allDocuments
                    ?.find { it.id == pdfId }!!

                // The target class comes from PdfSettings; the custom-set flag and the selected id
                // lead to loadCustomSet choosing the start position.
                val intent = Intent(context, PdfSettings.instance.articleActivity).apply {
                    putExtra("CustomSetOfArticles", true)
                    putExtra("pdfMediaDirPath", App.getInstance().storageProvider.createDownload(issue).directory.getAbsolutePath())
                    putExtra("pdfSelectedArticleId", articleId)
                }
                context.startActivity(intent)

                true
            } catch (t: Throwable) {
                t.printStackTrace()
                false
            }
        }
    }
}
