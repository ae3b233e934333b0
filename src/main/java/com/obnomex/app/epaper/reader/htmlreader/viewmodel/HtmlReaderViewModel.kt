/*
 * Drives the HTML reader screen for one issue, using the issue id, group id and optional article
 * id read from saved state. Construction starts a coroutine on the IO dispatcher that loads the
 * issue's HTML media. If both the PPD URL template and the secure-download flag were passed in,
 * that coroutine also registers a broadcast receiver and requests the zip download. Each
 * page-ready callback refreshes the repository's LiveData, reloads article HTML, rebuilds the
 * audio resolver and posts loading progress. UI state is exposed as LiveData, and navigation goes
 * out as consumable events through the app event manager. A bookmark requested by a user who is
 * not logged in is parked and applied later through togglePendingBookmark.
 */
package com.obnomex.app.epaper.reader.htmlreader.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.obnomex.app.engine.audio.P4PHtmlAudioContentReceiver
import com.obnomex.app.epaper.audio.viewmodel.AudioViewModel
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.epaper.reader.model.html.HtmlResort
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.ViewRegistry
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.BookmarksRepository
import com.obnomex.app.repository.HtmlFontSizeRepository
import com.obnomex.app.repository.HtmlMediaRepository
import com.obnomex.app.repository.IssuesRepository
import com.obnomex.app.usecases.pdfarticle.ShareArticleUrlUseCase
import com.obnomex.app.usecases.pdfarticle.ToggleAvBookmarkUseCase
import com.obnomex.app.util.ItemClickListener
import com.obnomex.app.util.OverlayClickListener
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.audio.content.datausage.MobileDataHint
import com.obnomex.pdf.PdfPPDService
import app.groups.Issue
import app.download.Download
import app.download.StorageProvider
import app.userissues.UserIssuesManager
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.netzindianer.lr.R

/**
 * Besides being an AudioViewModel, it is the PPD page listener, the click listener for article
 * items and the overlay click listener for resorts.
 */
class HtmlReaderViewModel constructor(
    private val app: Application,
    private val appNavigator: AppEventManager,
    private val userIssuesPolicy: UserIssuesManager,
    private val storagePolicy: StorageProvider,
    private val htmlMediaRepository: HtmlMediaRepository,
    private val bookmarksRepository: BookmarksRepository,
    private val externalAboRepository: AboRepository,
    private val toggleAvBookmarkUseCase: ToggleAvBookmarkUseCase,
    private val shareArticleUrlUseCase: ShareArticleUrlUseCase,
    private val viewsCacheManager: ViewRegistry,
    private val htmlFontSizeRepository: HtmlFontSizeRepository,
    private val issuesRepository: IssuesRepository,
    private val trackingManager: AnalyticsTracker2,
    private val ioDispatcher: CoroutineDispatcher,
    mobileDataUsageManager: MobileDataHint,
    savedStateHandle: SavedStateHandle,
) : AudioViewModel(app, mobileDataUsageManager), PdfPPDService.PpdPageListener,
    ItemClickListener<HtmlArticle>, OverlayClickListener<HtmlResort> {

    companion object { private const val DBG = false }
    /**
     * With DBG false, log() does nothing; setting it to true writes warnings tagged with the
     * runtime class's simple name.
     */
    private fun log(text: String) { if (DBG) Log.w(javaClass.simpleName, text) }

    // ─── Args ─────────────────────────────────────────────────────────────────
    val issueId: Int          = savedStateHandle.get<Number>("issueId")!!.toInt()
    /**
     * Read as Number so either an Int or a Long stored in the handle works; the !! throws while
     * the ViewModel is constructed if the key is absent.
     */
    val groupId: Int          = savedStateHandle.get<Number>("groupId")!!.toInt()
    val articleId: String?    = savedStateHandle.get<String>("articleId")

    // ─── Issue ────────────────────────────────────────────────────────────────
    private var _issue: Issue? = null
    /**
     * Looks first in the user issues model, then in the issue list currently held by the issues
     * repository. The first non-null result is cached and never looked up again; if both sources
     * miss, the !! throws.
     */
    val issue: Issue
        get() {
            if (_issue == null) {
                _issue = userIssuesPolicy.getUserIssuesModel()?.getIssue(issueId)
            }
            if (_issue == null) {
                _issue = (issuesRepository.issues.value)?.firstOrNull { it.id == issueId }
            }
            return _issue!!
        }

    /**
     * Built lazily, so the first access also triggers the issue lookup.
     */
    val issueDir: Download by lazy { storagePolicy.createDownload(issue) }

    // ─── PPD ──────────────────────────────────────────────────────────────────
    private val ppdZipUrlTemplate: String?         = savedStateHandle.get<String>("ppdUrlTemplate")
    private val ppdAkamaiZipUrlTemplate: String?   = savedStateHandle.get<String>("ppdAkamaiUrlTemplate")
    private val secureDownload: Boolean?           = savedStateHandle.get<Boolean>("ppdSecureDownload")

    /**
     * Lazy, so the receiver is registered with the issue directory on first access; loadIssue
     * touches it just before requesting the download.
     */
    private val ppdBroadcastReceiver: PdfPPDService.PPDBroadcastReceiver by lazy {
        PdfPPDService.registerPpdReceiver(app, issueDir.directory, this)
    }

    // ─── Audio ────────────────────────────────────────────────────────────────
    private val _onAudioResolverReady: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set to true whenever a page-ready callback manages to create an audio content resolver.
     */
    val onAudioResolverReady: LiveData<Boolean> = _onAudioResolverReady

    /**
     * Created on first access with this ViewModel and the media repository.
     */
    val audioContentReceiver: P4PAudioContentReceiver by lazy {
        P4PHtmlAudioContentReceiver(this, htmlMediaRepository)
    }

    // ─── Loading ──────────────────────────────────────────────────────────────
    private val _loadingProgress: MutableLiveData<Int> = MutableLiveData()
    val loadingProgress: LiveData<Int> = _loadingProgress

    // ─── Drawer ───────────────────────────────────────────────────────────────
    private val _onOpenDrawer = MutableLiveData<CountedEvent<Unit>>()
    val onOpenDrawer: LiveData<CountedEvent<Unit>> = _onOpenDrawer

    // ─── Navigation ───────────────────────────────────────────────────────────
    val onNavigationEvent = appNavigator.events

    // ─── Data ─────────────────────────────────────────────────────────────────
    val resortsList  = htmlMediaRepository.resortsLiveData
    val articlesList = htmlMediaRepository.articlesLiveData

    val currentArticle   : MutableLiveData<HtmlArticle> = MutableLiveData()
    /**
     * Emits the id of every article set as current.
     */
    override val currentArticleId: LiveData<String> = currentArticle.map { it.id }

    /**
     * switchMap swaps to a fresh bookmark query each time the current article changes, using the
     * issue's own group id rather than the groupId argument.
     */
    val isBookmarked: LiveData<Boolean> =
        currentArticle.switchMap { bookmarksRepository.isBookmarked(issue.getGroupId(), issueId, it.id) }

    // ─── Overlay ──────────────────────────────────────────────────────────────
    private val expandedResorts      = HashSet<Int>()
    private val _expandedOverlayResorts = MutableLiveData<List<Int>>()
    val expandedOverlayResorts: LiveData<List<Int>> = _expandedOverlayResorts

    // ─── Font size ────────────────────────────────────────────────────────────
    val canIncreaseFontSize: LiveData<Boolean> = htmlFontSizeRepository.canIncrease
    val canDecreaseFontSize: LiveData<Boolean> = htmlFontSizeRepository.canDecrease

    // ─── Bookmark ─────────────────────────────────────────────────────────────
    val audioContentResolver get() = htmlMediaRepository.audioContentResolver
    /**
     * Asks the repository on every read; nothing is cached.
     */
    val hasActiveAbo: Boolean get() = externalAboRepository.hasActiveAbo()
    private var pendingBookmark: HtmlArticle? = null

    // ─── Init ─────────────────────────────────────────────────────────────────
    init {
        viewModelScope.launch { loadIssue() }
    }

    /**
     * Any Throwable from loading or from the PPD request is logged and swallowed, so observers
     * simply receive no data.
     */
    private suspend fun loadIssue() = withContext(ioDispatcher) {
        log("loadIssue | $issue")
        try {
            htmlMediaRepository.loadIssue(issue, issueDir)

            val secureDl = secureDownload
            val ppdUrl   = ppdZipUrlTemplate
            // Both values are required; the Akamai template is passed along even when it is null.
            if (ppdUrl != null && secureDl != null) {
                // register + start download
                ppdBroadcastReceiver
                PdfPPDService.requestPpdDownload(
                    app, issueDir.directory,
                    ppdAkamaiZipUrlTemplate, ppdUrl, secureDl, true
                )
            }
        } catch (t: Throwable) {
            log("loadIssue | parsing error: $t")
            t.printStackTrace()
        }
    }

    // ─── Tracking ─────────────────────────────────────────────────────────────
    private fun trackPageBookmark(article: HtmlArticle) {
        // If the article belongs to no resort, nothing is tracked.
        val resortName = findRessortName(article) ?: return
        trackingManager.trackPageBookmarkById(article.id, resortName, issue.getTrackingLabel())
    }

    private fun trackShareArticle(article: HtmlArticle) {
        val resortName = findRessortName(article) ?: return
        trackingManager.trackArticleSharedById(article.id, resortName, issue.getTrackingLabel())
    }

    // ─── Font size ────────────────────────────────────────────────────────────
    fun increaseFontSize() {
        // Runs in a coroutine; the canIncrease and canDecrease LiveData reflect the outcome
        // through the repository.
        viewModelScope.launch { htmlFontSizeRepository.increaseFontSize() }
    }
    fun decreaseFontSize() {
        viewModelScope.launch { htmlFontSizeRepository.decreaseFontSize() }
    }

    // ─── Navigation ───────────────────────────────────────────────────────────
    fun navigateTo(destId: Int) = appNavigator.postEvent(ConsumableValue(destId))

    // ─── Drawer ───────────────────────────────────────────────────────────────
    fun openDrawer() {
        // A new event object on each call, so repeated opens are not filtered out as the same
        // value.
        _onOpenDrawer.value = CountedEvent(Unit)
    }

    // ─── Overlay ──────────────────────────────────────────────────────────────
    override fun closeOverlay() = Unit

    // ─── Cache helpers ────────────────────────────────────────────────────────
    fun cacheView(id: String, view: View) = viewsCacheManager.registerView(id, view)
    fun getCachedView(id: String): View? = viewsCacheManager.getView(id)
    fun removeViewFromCache(id: String) = viewsCacheManager.removeView(id)
    /**
     * Clears every cached view, then unregisters the PPD receiver and ignores any exception from
     * doing so.
     */
    override fun onCleared() {
        super.onCleared()
        viewsCacheManager.clearAll()
        try { app.unregisterReceiver(ppdBroadcastReceiver) } catch (_: Throwable) {}
    }

    // ─── File helpers ─────────────────────────────────────────────────────────
    fun getFileFor(resort: HtmlResort): File =
        File(issueDir.directory.toString(), resort.path)
    fun getFileFor(article: HtmlArticle): File =
        File(issueDir.directory.toString(), article.path)
    fun getFileUri(file: File): Uri = Uri.Builder().scheme("file").encodedAuthority(file.absolutePath).build()

    // ─── Helpers ──────────────────────────────────────────────────────────────
    fun getResortByPage(page: Int): LiveData<HtmlResort?> =
        resortsList.map { it.firstOrNull { resort -> resort.number == page } }

    fun getArticleById(articleId: String): LiveData<HtmlArticle?> =
        articlesList.map { it.firstOrNull { article -> article.id == articleId } }

    /**
     * Scans the repository's plain resort list in order, so the first resort containing the
     * article wins; returns null if none does.
     */
    fun findRessortName(article: HtmlArticle): String? {
        for (resort in htmlMediaRepository.resortList)
            if (resort.articles.any { it.id == article.id }) return resort.title
        return null
    }

    fun setCurrentArticleIdx(idx: Int) {
        // postValue allows calls from any thread; an index outside the loaded list is ignored.
        articlesList.value?.getOrNull(idx)?.let { currentArticle.postValue(it) }
    }

    // ─── Bookmark ─────────────────────────────────────────────────────────────
    private fun toggleBookmark(article: HtmlArticle) {
        viewModelScope.launch {
            toggleAvBookmarkUseCase.toggleAvBookmark(issueId, issue.getGroupId(), article.id)
        }
    }

    fun toggleBookmark(clickedIdx: Int) {
        // Does nothing if the article list has not loaded yet or the index is out of range.
        val article = articlesList.value?.getOrNull(clickedIdx) ?: return
        toggleBookmark(article)
        trackPageBookmark(article)
    }

    fun setPendingBookmark(clickedIdx: Int) {
        // Reads the repository's plain article list, which may be null for a bad index; navigation
        // to the not-logged-in destination happens either way.
        pendingBookmark = htmlMediaRepository.articles.getOrNull(clickedIdx)
        navigateTo(R.id.action_global_fragment_not_logged_in)
    }

    /**
     * Returns null when nothing is pending and Unit otherwise, so callers can branch with ?:. It
     * only toggles when isBookmarked is not true, so it adds a bookmark and never removes one.
     */
    fun togglePendingBookmark(): Unit? {
        val bookmark = pendingBookmark ?: return null
        if (isBookmarked.value != true) toggleBookmark(bookmark)
        pendingBookmark = null
        return Unit
    }

    // ─── Share ────────────────────────────────────────────────────────────────
    fun shareArticle() {
        // Needs a current article; without one nothing is shared.
        val article = currentArticle.value ?: return
        viewModelScope.launch {
            // Tracking runs only after the share use case returns inside the coroutine.
            shareArticleUrlUseCase.invoke(Pair(article.pdfArticleId, issueId))
            trackShareArticle(article)
        }
    }

    // ─── Open ─────────────────────────────────────────────────────────────────
    fun openArticle(articleId: String) {
        val args = bundleOf(app.getString(R.string.key_article_id) to articleId)
        // The article id travels in a bundle under the key from the string resource.
        appNavigator.postEvent(ConsumableValue(R.id.action_global_fragment_articles, args))
    }

    override fun onClick(article: HtmlArticle) {
        openArticle(article.id)
    }

    override fun onClick(articleId: String) {
        openArticle(articleId)
    }

    override fun onClick(resort: HtmlResort) {
        // add returns false when the number is already present, which turns the click into a
        // removal. With {2} expanded, clicking 2 gives [] and clicking 3 gives [3].
        if (!expandedResorts.add(resort.number)) expandedResorts.remove(resort.number)
        _expandedOverlayResorts.value = expandedResorts.toList()
    }

    fun openResort(resortPath: String) {
        val args = bundleOf(app.getString(R.string.key_resort_path) to resortPath)
        // Same event pattern as openArticle, carrying the resort path instead.
        appNavigator.postEvent(ConsumableValue(R.id.action_global_fragment_resorts, args))
    }

    // ─── Audio / PPD ──────────────────────────────────────────────────────────
    override suspend fun parseAudioItems(content: List<AudioContentItem>): List<AudioContentItem> =
        htmlMediaRepository.parseAudioItems(content)

    override fun ppdPagePdfReady(pageNo: Int, rawPageIdx: Int, pagesAvailable: BooleanArray) {
        log("ppdPagePdfReady | pageNo: $pageNo, rawPageIdx: $rawPageIdx, pagesAvailable: ${pagesAvailable.contentToString()}")
        htmlMediaRepository.refreshLiveData()
        // Percent of available pages, truncated by integer division: 3 of 8 gives 300 / 8 = 37.
        val progress = (pagesAvailable.filter { it }.size * 100) / (pagesAvailable.size)
        log("ppdPagePdfReady | loading progress $progress")
        // Every callback reloads all article HTML and rebuilds the resolver, so the true flag can
        // be posted many times.
        viewModelScope.launch {
            htmlMediaRepository.loadArticlesHtmlText(issueDir)
            val audioContentResolver = htmlMediaRepository.createAudioContentResolver()
            if (audioContentResolver != null) _onAudioResolverReady.postValue(true)
        }
        // Posted right away, before the launched coroutine finishes.
        _loadingProgress.postValue(progress)
    }

    fun requestDownloadCurrentPages(pageIndx: Int) {
        // Returns early when no secure flag was passed; otherwise it requests the given page and
        // the one after it.
        val secureDl = secureDownload ?: return
        PdfPPDService.requestPpdPages(
            app, issueDir.directory,
            ppdAkamaiZipUrlTemplate, ppdZipUrlTemplate, secureDownload,
            intArrayOf(pageIndx, pageIndx + 1)
        )
    }
}
