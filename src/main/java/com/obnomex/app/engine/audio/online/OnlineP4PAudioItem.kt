/*
 * An audio item built from one JSON entry. When the entry has a non-empty articleId, the item
 * records that id. It then copies title, subtitle, teaser, ressort and artwork from the resolver
 * section whose content id matches. It also takes the published date, but only when that section
 * is an OnlineP4PAudioItemContent with a non-null date.
 */
package com.obnomex.app.engine.audio.online

import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioItemContentResolver
import org.json.JSONObject

data class OnlineP4PAudioItem(
    private val jsonObject: JSONObject,
    private val contentResolver: P4PAudioItemContentResolver?,
) : AudioContentItem(jsonObject, contentResolver) {
    init {
        val articleId = jsonObject.optString("articleId")
        // optString gives an empty string for a missing key, so entries without an id skip all
        // enrichment.
        if (articleId.isNotEmpty()) {
            articleIds.add(articleId)

            val sections = contentResolver?.getSections()
            if (sections != null) {
                for (section in sections) {
                    if (section.getContentId() == articleId) {
                        title = section.getTitle()
                        subtitle = section.getSubtitle()
                        teaser = section.getTeaser()
                        ressort = section.getResort()
                        artworkUrl = section.getImagePath()

                        if (section is OnlineP4PAudioItemContent) {
                            val publishedDate = section.getPublishedDate()
                            if (publishedDate != null) {
                                docDate = publishedDate
                            }
                        }
                        // Only the first matching section is used.
                        break
                    }
                }
            }
        }
    }
}
