/*
 * Sorts audio items into the order of their articles in the repository's content list and stores
 * the sorted list back in the repository.
 */
package com.obnomex.app.k0.sorting

import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.repository.ContentListHolder
import com.obnomex.audio.content.AudioContentItem
import app.template.PdfMedia
import kotlinx.coroutines.CoroutineDispatcher

class SortArticlesUseCase(
    pdfMediaRepository: ContentListHolder,
    defaultDispatcher: CoroutineDispatcher
) : CoroutineUseCase<List<AudioContentItem>, Unit>(defaultDispatcher) {

    private val repository = pdfMediaRepository

    override suspend fun execute(list: List<AudioContentItem>) {

        // sortedWith is stable, so items with equal indexes, such as all unmatched ones at -1,
        // keep their input order.
        val sorted = list.sortedWith(ArticleOrderComparator(this))
        repository.setAudioItems(sorted)
    }

    companion object{

        // Position of the matching article in the repository's content list, or -1
        fun indexOfArticle(useCase: SortArticlesUseCase, audioItem: AudioContentItem): Int {
            // Each lookup scans the content list from the start, so every comparison costs a
            // linear pass. The first matching ArticleItem wins.
            useCase.repository.contentItemList.forEachIndexed { index, contentItem ->

                if (contentItem is PdfMedia.ArticleItem && audioItem.matchesId(contentItem.id)) {
                    return index
                }
            }
            return -1
        }

    }

}
