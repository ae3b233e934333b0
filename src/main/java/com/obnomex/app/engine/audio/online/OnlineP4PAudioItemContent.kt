/*
 * Wraps an OnlineArticle as a content section, passing its itemId as a string along with its
 * title, subtitle, location and two nulls.
 */
package com.obnomex.app.engine.audio.online

import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.audio.content.P4PAudioItemContentResolver
import java.util.Date

data class OnlineP4PAudioItemContent(private val onlineArticle: OnlineArticle) :
    P4PAudioItemContentResolver.ContentSection(
        onlineArticle.itemId.toString(),
        onlineArticle.title,
        null,
        onlineArticle.subtitle,
        onlineArticle.location,
        null
    ) {

    /**
     * Returns null when the article has no publishedAt; the item then keeps its existing docDate.
     */
    fun getPublishedDate(): Date? {
        return onlineArticle.publishedAt
    }
}
