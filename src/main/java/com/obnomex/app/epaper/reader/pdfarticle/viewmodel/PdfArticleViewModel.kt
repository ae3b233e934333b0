/*
 * Backs the PDF article reader screen: it tracks the article the user has selected, exposes
 * whether that article is bookmarked, and forwards font size, share, bookmark and navigation
 * actions to repositories and use cases. Articles are looked up by index in the shared content
 * list held by pdfMediaRepository. Choosing an index updates _currentArticle, and currentArticleId
 * and isBookmarked are both derived from that. Issue and group ids come from the saved state when
 * the ViewModel is constructed. Work that suspends runs in viewModelScope, so it is cancelled when
 * the ViewModel is cleared.
 */
package com.obnomex.app.epaper.reader.pdfarticle.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import com.obnomex.app.epaper.audio.viewmodel.AudioViewModel
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.HtmlFontSizeRepository
import com.obnomex.app.repository.ContentListHolder
import com.obnomex.app.repository.ThemePreferences
import com.obnomex.app.usecases.pdfarticle.ToggleAvBookmarkUseCase
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.k0.sorting.GroupArticlesUseCase
import com.obnomex.app.k0.sorting.SortArticlesUseCase
import com.obnomex.app.usecases.pdfarticle.ShareArticleUrlUseCase
import com.obnomex.app.repository.BookmarksRepository
import com.obnomex.audio.content.datausage.MobileDataHint
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.p4p.core.App

import app.template.PdfMedia

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.netzindianer.lr.R

class PdfArticleViewModel constructor(
    private val parsePdfMediaUseCase: GroupArticlesUseCase,
    private val parsePdfAudioUseCase: SortArticlesUseCase,
    private val toggleAvBookmarkUseCase: ToggleAvBookmarkUseCase,
    private val shareArticleUrlUseCase: ShareArticleUrlUseCase,
    private val bookmarksRepository: BookmarksRepository,
    private val pdfMediaRepository: ContentListHolder,
    private val htmlFontSizeRepository: HtmlFontSizeRepository,
    private val externalAboRepository: AboRepository,
    private val appNavigator: AppEventManager,
    private val pdfThemeRepository: ThemePreferences,
    private val trackingManager: AnalyticsTracker2,
    mobileDataUsageManager: MobileDataHint,
    savedStateHandle: SavedStateHandle,
    app: Application
) : AudioViewModel(app, mobileDataUsageManager) {

    /**
     * Any stored Number type is accepted and converted with toInt. The !! throws during
     * construction if the key is absent.
     */
    private val issueId = savedStateHandle.get<Number>("PDF_ISSUE_ID")!!.toInt()
    private val groupId = savedStateHandle.get<Number>("PDF_GROUP_ID")!!.toInt()

    val onNavigationEvent: LiveData<ConsumableValue<*>?> = appNavigator.events

    private val _currentArticle = MutableLiveData<PdfMedia.ArticleItem>()
    val currentArticle: LiveData<PdfMedia.ArticleItem> = _currentArticle
    override val currentArticleId: LiveData<String> = currentArticle.map(ArticleIdMapper)

    private var pendingBookmark: PdfMedia.ArticleItem? = null
    val hasActiveAbo: Boolean
        get() = externalAboRepository.hasActiveAbo()
    /**
     * The outer switchMap follows the selected article. The inner one re-queries the repository
     * each time the content list emits, even though the list value itself is not used.
     */
    val isBookmarked: LiveData<Boolean> = _currentArticle.switchMap { pdfArticle ->
        pdfMediaRepository.contentItems.switchMap(BookmarkStatusMapper(this, pdfArticle))
    }
    val isLightTheme: Boolean
        get() = pdfThemeRepository.isDarkThemeEnabled()
    val isLightThemeStyle: LiveData<Boolean> = pdfThemeRepository.darkThemeLiveData

    fun increaseFontSize() {
        viewModelScope.launch {
            htmlFontSizeRepository.increaseFontSize()
        }
    }

    fun decreaseFontSize() {
        viewModelScope.launch {
            htmlFontSizeRepository.decreaseFontSize()
        }
    }

    /**
     * Returns null when idx is out of range or when the item at idx is not an ArticleItem.
     */
    fun getArticleAt(idx: Int) = pdfMediaRepository.contentItemList.getOrNull(idx) as? PdfMedia.ArticleItem

    /**
     * The Job is returned so callers can wait for parsing to finish before reading the content
     * list.
     */
    fun parse(pdfMedia: PdfMedia): Job {
        return viewModelScope.launch {
            parsePdfMediaUseCase(pdfMedia)
        }
    }

    /**
     * The result is whatever audioItemList holds once the use case has run, not the list that was
     * passed in.
     */
    override suspend fun parseAudioItems(list: List<AudioContentItem>): List<AudioContentItem> {
        parsePdfAudioUseCase(list)
        return pdfMediaRepository.audioItemList
    }

    fun navigateTo(destination: Int) {
        appNavigator.postEvent(ConsumableValue(destination))
    }

    fun setCurrentArticleIdx(selectedIdx: Int) {
        // An invalid index is ignored, so the previously selected article stays current.
        getArticleAt(selectedIdx)?.let { article ->
            _currentArticle.value = article
        }
    }

    fun shareArticle() {
        val article = currentArticle.value ?: return
        // Sharing does nothing if there is no current article or if the issue cannot be found in
        // the page config.
        val issue = App.get().currentAppContext?.pageConfig?.getDocument(issueId) ?: return
        viewModelScope.launch {
            shareArticleUrlUseCase(Pair(article.articleId.toLong(), issueId))
            // The category falls back to an empty string when the article JSON has no category
            // key.
            trackingManager.trackShareArticle(article.id, article.json
                .optString("category", ""), issue.name)
        }
    }

    fun toggleBookmark(idx: Int, issueId: Int, groupId: Int) {
        getArticleAt(idx)?.let { article ->
            toggleBookmark(article, issueId, groupId)
        }
    }

    // Remembers the article so it can be bookmarked after logging in
    fun setPendingBookmark(idx: Int) {
        pendingBookmark = getArticleAt(idx)
        navigateTo(R.id.action_global_fragment_not_logged_in)
    }

    /**
     * Returns null when nothing is pending. The toggle only runs while isBookmarked is not true,
     * so finishing the login flow never removes an existing bookmark.
     */
    fun togglePendingBookmark(issueId: Int, groupId: Int): Unit? {
        return pendingBookmark?.let { article ->
            if (isBookmarked.value != true) {
                toggleBookmark(article, issueId, groupId)
            }
            // The pending article is cleared whether or not a toggle was launched.
            pendingBookmark = null
        }
    }

    private fun toggleBookmark(article: PdfMedia.ArticleItem, issueId: Int, groupId: Int) {
        viewModelScope.launch {
            val fetchArticleId = article.id
            toggleAvBookmarkUseCase.toggleAvBookmark(groupId, issueId, fetchArticleId)
        }
    }

    /**
     * A singleton mapper used for the currentArticle.map call that produces currentArticleId.
     */
    private object ArticleIdMapper : Function1<PdfMedia.ArticleItem, String> {

        override fun invoke(p1: PdfMedia.ArticleItem): String {
            return p1.id
        }
    }

    /**
     * It keeps a reference to the ViewModel so it can read the private repository, group id and
     * issue id when the content list changes.
     */
    private class BookmarkStatusMapper(
        private val pdfArticleViewModel: PdfArticleViewModel,
        private val article: PdfMedia.ArticleItem
    ) : Function1<List<PdfMedia.ArticleItem2>, LiveData<Boolean>> {

        override fun invoke(p1: List<PdfMedia.ArticleItem2>): LiveData<Boolean> {
            return pdfArticleViewModel.bookmarksRepository.isBookmarked(
                pdfArticleViewModel.groupId,
                pdfArticleViewModel.issueId,
                article.id
            )
        }
    }
}
