/*
 * Shows an e-paper issue as a paged PDF inside a reader base class, adding a toolbar, a side
 * drawer of articles, a thumbnails dialog, audio playback and ad pages. The base reader drives the
 * overridden hooks. setupLayoutOnCreate builds the view binding that every other method relies on.
 * onPdfLoadingFinished parses the issue media into PdfMediaViewModel and registers the audio
 * receiver. The page-processing hooks insert extra pages into the page lists. Drawer clicks arrive
 * as events from PdfDrawerViewModel and open articles through NPGPdfArticleViewActivity. Audio
 * connects in onStart and disconnects in onStop, and page views and shares are reported to
 * AnalyticsTracker2.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui

import android.graphics.Rect
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.textfield.TextInputEditText
import com.obnomex.app.binding.ActivityPdfReaderBinding
import com.obnomex.app.engine.audio.device.bindMediaBrowser
import com.obnomex.app.engine.audio.device.connectAudio
import com.obnomex.app.engine.audio.device.disconnectAudio
import com.obnomex.app.engine.audio.device.requestAudioItems
import com.obnomex.app.engine.audio.device.unregisterContentReceiver
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.pdfreader.PdfShareHelper
import com.obnomex.app.epaper.reader.pdfarticle.ui.NPGPdfArticleViewActivity
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfDrawerViewModel
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfMediaViewModel
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.intents.ConsumableEvent as Event
import com.obnomex.app.util.DateUtils
import com.obnomex.audio.MediaControllerManager
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.p4p.core.App
import com.obnomex.pdf.engine.PageFragment
import com.obnomex.pdf.engine.PageSource
import com.obnomex.pdf.engine.PdfPageFragment
import com.obnomex.pdf.engine.PdfViewPage
import com.obnomex.pdf.tools.ShareController
import dagger.hilt.android.AndroidEntryPoint
import app.template.PdfMedia
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class NPGPdfReaderActivity : Hilt_NPGPdfReaderActivity(), View.OnClickListener {

    companion object {
        /**
         * Intent extra key for the ad targeting text; it is read lazily into advertsTargeting and
         * forwarded to each AdBannerFragment.
         */
        const val EXTRA_ADVERT_REGIONS = "addsRegionTarget"

        private const val DRAWER_GRAVITY = Gravity.END

        /**
         * lastPageNo values after which an extra page is inserted when consent allows; see the
         * page-processing hooks.
         */
        private val advertPagesIdx = arrayOf(1, 11)
    }

    @Inject
    lateinit var consentManager: ConsentManager
    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    private val viewModel: PdfMediaViewModel by viewModels()
    private val drawerViewModel: PdfDrawerViewModel by viewModels()

    /**
     * Null when the launching intent lacks the extra.
     */
    private val advertsTargeting: String? by lazy { intent.getStringExtra(EXTRA_ADVERT_REGIONS) }

    /**
     * Built on first access with the pdfMedia and issueId values present at that moment; onPause
     * also reads it, so it can be created before loading finishes.
     */
    private val audioContentReceiver: P4PAudioContentReceiver by lazy {
        P4PAudioContentReceiver(viewModel.getAudioReceiver(), pdfMedia, issueId)
    }

    private var _binding: ActivityPdfReaderBinding? = null
    /**
     * Valid only after setupLayoutOnCreate has assigned _binding; any earlier access throws
     * NullPointerException.
     */
    private val binding: ActivityPdfReaderBinding
        get() = _binding!!

    private fun isDrawerOpen(): Boolean =
        binding.drawerLayout.isDrawerOpen(DRAWER_GRAVITY)

    private fun openDrawer() {
        binding.drawerLayout.openDrawer(DRAWER_GRAVITY)
    }

    private fun closeDrawer() {
        binding.drawerLayout.closeDrawer(DRAWER_GRAVITY)
    }

    /**
     * Skips registration until the issue's media is known, so an onResume before loading does
     * nothing and onPdfLoadingFinished registers the receiver later.
     */
    private fun registerAudioContentReceiver() {
        if (pdfMedia == null) return

        requestAudioItems(audioContentReceiver, issueId)
    }

    /**
     * Back first closes an open drawer; only a second press leaves through the base behaviour.
     */
    override fun onBackPressed() {
        when {
            this.isDrawerOpen() -> this.closeDrawer()
            else -> super.onBackPressed()
        }
    }

    /**
     * The view is compared against the bound widgets; any other view, or null, is ignored.
     */
    override fun onClick(view: View?) {
        when (view) {
            binding.toolbar.backButton -> finish()
            binding.toolbar.menuButton -> openDrawer()
            binding.toolbar.shareButton -> shareCurrentPage()
            binding.thumbsButton -> showThumbsOverlay()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindMediaBrowser(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaControllerManager.release(this)
        drawerViewModel.clearSelection()
        // isFinishing is false on a configuration change, so playback is stopped only when the
        // reader is really closing, not on rotation.
        if (isFinishing) {
            MediaControllerCompat.getMediaController(this)?.run { transportControls.stop() }
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterContentReceiver(audioContentReceiver)
    }

    override fun onPdfLoadingFinished(success: Boolean) {
        // On a failed load the title is left unchanged and neither the media nor the audio
        // receiver is set up.
        if (!success) {
            return
        }

        // The release date is formatted as two-digit day, two-digit month and four-digit year,
        // then inserted into the issue_from string.
        binding.toolbar.titleText.text =
            String.format(
                getString(R.string.issue_from),
                DateUtils.formatDate(pdfReleaseDate, "dd.MM.yyyy"),
            )

        pdfMedia?.let { viewModel.parse(it) }

        registerAudioContentReceiver()
    }

    override fun onPdfMediaClick(medias: List<PdfMedia.ArticleItem2>?): Boolean {
        // A null or empty list is reported as not handled.
        if (medias.isNullOrEmpty()) {
            return false
        }

        // Only the first item decides the outcome. An article item returns true only if the
        // article view opened, and then records the click in the gesture tracker. Other item types
        // go to the base handling.
        val firstMedia = medias.first()
        if (firstMedia is PdfMedia.ArticleItem) {
            val id = firstMedia.id
            val isOpened = NPGPdfArticleViewActivity.openArticle(this, id, issueId)
            if (isOpened) {
                // made on first use, as the base reader does
                if (mPdfMediaGestureTracker == null) mPdfMediaGestureTracker = createPdfMediaGestureTracker()
                mPdfMediaGestureTracker.trackMedia(firstMedia, true)
            } else {
                return false
            }
            return true
        }

        return super.onPdfMediaClick(medias)
    }

    override fun onPdfPageSelected(
        pdfPageFragment: PdfPageFragment,
        logicalPageIdx: Int,
        rawPageIdx: IntArray?,
        logicalIdx: IntArray?,
        realIdx: IntArray?
    ) {
        // Only the first real index reaches the view model, and a null or empty array leaves the
        // current index as it was. The page view is tracked either way.
        realIdx?.getOrNull(0)?.let { viewModel.setCurrentIndex(it) }
        trackPDFPageView()
    }

    override fun onRestart() {
        super.onRestart()
        trackPDFPageView()
    }

    override fun onResume() {
        super.onResume()
        MediaControllerManager.enableVolumeControl(this)
        registerAudioContentReceiver()
    }

    override fun onStart() {
        super.onStart()
        connectAudio()
    }

    override fun onStop() {
        super.onStop()
        disconnectAudio()
    }

    override fun pdfProcessPagesForLandscape(
        pdfLib: PageSource
    ): MutableList<PdfViewPage> {
        return super.pdfProcessPagesForLandscape(pdfLib).apply {
            // Extra pages are added only when the consent manager grants the vendor with this id;
            // otherwise the list is returned as the base built it.
            if (consentManager.isVendorGranted("5f1aada6b8e05c306c0597d7")) {
                // For each index, the first page whose lastPageNo matches gets a new page inserted
                // directly after it, using that number for all three constructor values. For
                // example, with a page of lastPageNo 1 at list position 1, a page (1, [1], 1) is
                // added at position 2. Indices with no match are skipped.
                advertPagesIdx.reversedArray().forEach { idx ->
                    val matchedPage = this.firstOrNull { idx == it.lastPageNo }
                    if (matchedPage != null) {
                        val matchedPageIdx = this@apply.indexOf(matchedPage)
                        val position = matchedPage.lastPageNo
                        this.add(matchedPageIdx + 1, PdfViewPage(position, intArrayOf(position), position))
                    }
                }
            }
        }
    }

    override fun pdfProcessPagesForPortrait(
        pdfLib: PageSource
    ): MutableList<PdfViewPage> {
        return super.pdfProcessPagesForPortrait(pdfLib).apply {
            // Same insertion as the landscape hook, applied to the portrait list.
            if (consentManager.isVendorGranted("5f1aada6b8e05c306c0597d7")) {
                advertPagesIdx.reversedArray().forEach { idx ->
                    val matchedPage = this.firstOrNull { idx == it.lastPageNo }
                    if (matchedPage != null) {
                        val matchedPageIdx = this@apply.indexOf(matchedPage)
                        val position = matchedPage.lastPageNo
                        this.add(matchedPageIdx + 1, PdfViewPage(position, intArrayOf(position), position))
                    }
                }
            }
        }
    }

    override fun setupLayoutOnCreate() {
        _binding = ActivityPdfReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hands the pager to the base reader.
        mPager = binding.viewPager

        binding.thumbsButton.setOnClickListener(this)

        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        binding.toolbar.apply {
            this.backButton.setOnClickListener(this@NPGPdfReaderActivity)
            this.menuButton.setOnClickListener(this@NPGPdfReaderActivity)
            this.shareButton.setOnClickListener(this@NPGPdfReaderActivity)
        }

        // Both streams feed handleEvent, which closes the drawer and may open an article.
        drawerViewModel.articleClicks.observe(this) { data -> handleEvent(data) }
        drawerViewModel.overlayVisible.observe(this) { data -> handleEvent(data) }
    }

    override fun getCustomFragment(position: Int, page: PdfViewPage): PageFragment {
        val fragment = AdBannerFragment()
        // The fragment receives the page position and the targeting text, which is an empty string
        // when the extra was absent.
        fragment.arguments = bundleOf(
            "keyPosition" to position,
            EXTRA_ADVERT_REGIONS to (advertsTargeting ?: "")
        )
        return fragment
    }

    /**
     * These overlay hooks do nothing, and the overlay is always reported as hidden; page
     * thumbnails are shown through the dialog instead.
     */
    override fun initOverlay() {}
    override fun isOverlayShown(): Boolean = false
    override fun showOverlay(animate: Boolean) {}
    override fun hideOverlay(animate: Boolean) {}
    override fun notifyOverlayDataSetChanged() {}
    override fun refreshOverlayState() {}

    override fun initShareController(pdfLib: PageSource): ShareController? {
        // In preview mode no share controller is created.
        return if (!isPdfPreviewMode) {
            PdfShareHelper(
                releaseDate = pdfReleaseDate,
                pdfActivity = this,
            )
        } else {
            null
        }
    }

    // ==============================================================================================
    //region PRIVATE

    private fun showThumbsOverlay() {
        ThumbnailsDialogFragment().show(supportFragmentManager, "pages_dialog")
    }

    private fun shareCurrentPage() {
        // Shares every raw index of the current view but tracks only the first one.
        shareController.sharePages(currRawPageIdx)
        trackSharePage(currRawPageIdx[0])
    }

    private fun trackPDFPageView() {
        // Nothing is tracked unless both the current raw indices and a first logical index exist.
        currRawPageIdx?.let { rawPageIdxs ->
            currLogicalPageIdx?.getOrNull(0)?.let { realPageIdx ->
                val appContext = App.get().currentAppContext
                val issue = appContext?.pageConfig?.getDocument(issueId)
                // If the first media item of the first raw page is an article, the tracked entity
                // is updated with its articleId and its JSON category, or an empty string when the
                // category is missing.
                rawPageIdxs.getOrNull(0)?.let {
                    val mediaItem = getPdfMediaForPage(it)?.getOrNull(0)
                    if (mediaItem is PdfMedia.ArticleItem) {
                        val articleId = mediaItem.articleId
                        val category = mediaItem.json.optString("category", "")
                        updateTrackingEntity(articleId, category)
                    }
                }
                // For example, issue code ABC, number 7 and logical index 4 give ABC-7-4.
                val pageView = "${issue?.code}-${issue?.number}-$realPageIdx"
                trackingManager.trackPageView(pageView)
            }
        }
    }

    private fun updateTrackingEntity(articleId: Int?, articleTitle: String) {
        trackingManager.updateEpaperEntity(issueId, articleId, articleTitle)
    }

    private fun trackSharePage(pageIndex: Int) {
        val pageTitle = viewModel.getTitleForPage(pageIndex)

        trackingManager.trackEpaperView(
            issueId,
            pageIndex + 1,
            pageTitle,
        )
    }

    private fun handleEvent(event: Event.CountedEvent<*>) {
        // A DrawerArticle closes the drawer and opens the article found for its drawerId, if there
        // is one. A Boolean closes the drawer whatever its value. Any other value, including null,
        // is ignored.
        when (val eventData = event.takeValue()) {
            is DrawerArticle -> {
                closeDrawer()
                viewModel.findMediaByPage(eventData.drawerId)?.let { drawerArticle ->
                    NPGPdfArticleViewActivity.openArticle(this, drawerArticle.id, issueId)
                }
            }
            is Boolean -> {
                closeDrawer()
            }
        }
    }

    //endregion

    // Clears the focus of a TextInputEditText when touching outside of it
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val view: View? = currentFocus
        if (view is TextInputEditText) {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)

            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                view.clearFocus()
            }
        }
        // The event is always passed on, so clearing focus never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }
}
