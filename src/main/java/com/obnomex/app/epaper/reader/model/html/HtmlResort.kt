/*
 * Holds one page of the HTML edition, read from XML attributes and nested article and gallery
 * lists, and presents it as a drawer section.
 */
package com.obnomex.app.epaper.reader.model.html

import app.theme.util.ThemeUtils
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.drawer.DrawerSection
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.Xml

@Xml(name = "page")
data class HtmlResort(
	@param:Attribute(name = "nr") val number: Int,
	@param:Attribute val title: String,
	@param:Attribute val type: String,
	@param:Attribute val path: String,
	@param:Attribute val previewImagePath: String?,
	@param:Attribute val previewArticleIds: String?,
	@param:Element @param:Path("articles") val articles: List<HtmlArticle>,
	@param:Element @param:Path("galleries") val galleries: List<HtmlGallery>?
) : DrawerSection
{
	// Only articles with a non-empty headline reach the drawer, and they keep their order.
	override val drawerArticles: List<DrawerArticle> get() = articles.filter { it.headline.isNotEmpty() }
	override val drawerTitle: String get() = resortParsed(title)

	fun resortParsed(s: String) : String {
		return ThemeUtils.removeCaret(s)
	}

	// Splits on commas, so "12,34" gives ["12", "34"]. A missing attribute gives an empty list.
	val previewArticlesIds : List<String> get() { return previewArticleIds?.split(",") ?: emptyList() }
}
