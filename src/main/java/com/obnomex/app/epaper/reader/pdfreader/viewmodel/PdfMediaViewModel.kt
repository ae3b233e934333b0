/*
 * Holds the PDF reader's media state. parse hands a PdfMedia to the grouping use case, the
 * repository's resorts are exposed, and the current page index is tracked as LiveData. Lookups of
 * a page's resort title and of an article item by id read the repository's lists directly. Audio
 * items reach the sorting use case through the receiver returned by getAudioReceiver.
 */
package com.obnomex.app.epaper.reader.pdfreader.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.template.PdfMedia
import com.obnomex.app.k0.sorting.GroupArticlesUseCase
import com.obnomex.app.k0.sorting.SortArticlesUseCase
import com.obnomex.app.repository.ContentListHolder
import com.obnomex.audio.content.AudioContentItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PdfMediaViewModel(
    private val parsePdfMediaUseCase: GroupArticlesUseCase,
    private val parsePdfAudioUseCase: SortArticlesUseCase,
    private val pdfMediaRepository: ContentListHolder) : ViewModel() {

    // received audio items are handed to the audio use case
    private val audioContentReceived = PdfMediaContentReceiver(this)

    /**
     * The work PdfMediaContentReceiver launches in the view model's scope for the received items.
     */
    class AudioContentJob(
        private val viewModel: PdfMediaViewModel,
        private val items: List<AudioContentItem>,
        completion: Continuation<*>?
    ) : (CoroutineScope, Continuation<Unit>) -> Any? {
        // Starts the sorting use case on items as a suspend block that completes into
        // continuation. It returns COROUTINE_SUSPENDED if the block suspends and otherwise returns
        // the block's result.
        override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
            suspend { viewModel.parsePdfAudioUseCase(items); Unit }.startCoroutineUninterceptedOrReturn(continuation)
    }

    fun getAudioReceiver() = audioContentReceived

    val resorts = pdfMediaRepository.pdfResorts

    /**
     * Starts at page 0 until setCurrentIndex is called.
     */
    private val currentIndex = MutableLiveData<Int>(0)
    val currentIndexData : LiveData<Int> = currentIndex

    /**
     * Matches only a resort whose start page equals the index. If a resort starts at 3, index 3
     * gives its title, while 4 gives null unless another resort starts there.
     */
    fun getTitleForPage(integer: Int?): String? {
        integer ?: return null
        return pdfMediaRepository.pdfResortList.firstOrNull { it.resortPageIdx == integer }?.title
    }

    fun findMediaByPage(articleId: Int): PdfMedia.ArticleItem? {
        return pdfMediaRepository.contentItemList.firstOrNull {
            // Non-article items are skipped; the article item with the drawer entry's id is returned.
            it is PdfMedia.ArticleItem && it.articleId == articleId
        }?.let { it as PdfMedia.ArticleItem }
    }

    /**
     * Runs in viewModelScope, so parsing is cancelled when the view model is cleared. The returned
     * Job lets callers wait for it or cancel it.
     */
    fun parse(pdfMedia: PdfMedia) : Job {
        return viewModelScope.launch {
            parsePdfMediaUseCase(pdfMedia)
        }
    }

    /**
     * Uses setValue, so callers must be on the main thread.
     */
    fun setCurrentIndex(value: Int) {
        currentIndex.value = value
    }
}
