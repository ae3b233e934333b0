/*
 * An immutable article bound from an <article> element: id, kicker, path and pdfArticleId come
 * from attributes, and headline, subtitle and teaser come from child text.
 */
package com.obnomex.app.epaper.reader.model.html

import com.obnomex.app.epaper.drawer.DrawerArticle
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml(name = "article")
data class HtmlArticle(
  @Attribute val id: String,
  @Attribute val kicker: String,
  @PropertyElement val headline: String,
  @PropertyElement val subtitle: String,
  @PropertyElement val teaser: String,
  @Attribute val path: String,
  @Attribute val pdfArticleId: Long
) : DrawerArticle {

  /**
   * toInt keeps only the low 32 bits, so ids beyond the Int range wrap.
   */
  override val drawerId: Int
    get() = pdfArticleId.toInt()

  override val drawerKicker: String
    get() = kicker

  override val drawerTitle: String
    get() = headline
}
