/*
 * Groups PDF articles under one section title for the drawer. Articles arrive one at a time
 * through insertArticle, and the drawer reads that same list through drawerArticles.
 */
package com.obnomex.app.epaper.reader.model.pdf

import app.template.PdfMedia
import app.theme.util.ThemeUtils
import com.obnomex.app.epaper.drawer.DrawerSection

/**
 * Equality and hashCode come from title alone, since the article list is not a constructor
 * property.
 */
data class PdfResort(
    val title: String
) : DrawerSection {

    private val _articles = mutableListOf<PdfArticle>()
    /**
     * A read-only view of the backing list, so later inserts show up through it.
     */
    val articles: List<PdfArticle> = _articles

    override val drawerArticles get() = articles

    override val drawerTitle get() = resortParsed(title)

    // zero-based page of the first article that has a page number, or -1
    val resortPageIdx
        get() =
            articles.mapNotNull { it.pageIdx }
                .map { it - 1 }
                .firstOrNull() ?: -1

    fun insertArticle(article: PdfMedia.ArticleItem) {
        val pdfArticle = PdfArticle(article)
        // Skips articles whose cleaned title is empty.
        if(pdfArticle.title.isNotEmpty()) _articles.add(pdfArticle)
    }

    fun resortParsed(resortName: String): String = ThemeUtils.removeCaret(resortName)
}
