/*
 * Orders audio items by the position of their matching article in the repository's content list.
 * Items with no match get -1 and sort first.
 */
package com.obnomex.app.k0.sorting

import com.obnomex.audio.content.AudioContentItem

class ArticleOrderComparator<T : AudioContentItem>(private val useCase: SortArticlesUseCase) :
        java.util.Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            SortArticlesUseCase.indexOfArticle(useCase, o1),
            SortArticlesUseCase.indexOfArticle(useCase, o2)
        )
    }
}
