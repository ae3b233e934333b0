/*
 * Turns one article item from the PDF media data into a drawer entry by reading its category,
 * title and page attributes as strings. The kicker and the title both decode HTML to plain text
 * and squeeze whitespace, and the title doubles as the drawer title.
 */
package com.obnomex.app.epaper.reader.model.pdf

import android.text.Html
import app.template.PdfMedia
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.util.StringUtils

data class PdfArticle(val articleJson: PdfMedia.ArticleItem) : DrawerArticle {

    val articleId get() = articleJson.articleId
    /**
     * A missing attribute reads as an empty string, so the text getters return "" and pageIdx
     * returns null instead of failing.
     */
    private fun getJSONObject(field: String) = articleJson.getAttribute(field) ?: ""

    override val drawerId get() = articleId

    override val drawerKicker get(): String {
        return StringUtils.reduceWhiteSpaceChars(
            Html.fromHtml(
                getJSONObject("category"),
                Html.FROM_HTML_MODE_LEGACY
            ).toString()
        )
            .replace("[\\s]{2,100}".toRegex(), " ").trim()
    }

    override val drawerTitle get(): String {
        return title
    }

    /**
     * One-based page number as stored; null when the attribute is absent or not an integer, e.g.
     * "4" gives 4 and "4a" gives null.
     */
    val pageIdx get() =getJSONObject("page").toIntOrNull()

    val title get(): String {
        return StringUtils.reduceWhiteSpaceChars(
            Html.fromHtml(
                getJSONObject("title"),
                Html.FROM_HTML_MODE_LEGACY
            ).toString()
        )
            .replace("[\\s]{2,100}".toRegex(), " ").trim()
    }
}
