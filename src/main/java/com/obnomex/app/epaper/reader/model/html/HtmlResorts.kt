/*
 * Wraps the ordered list of pages read from the root element.
 */
package com.obnomex.app.epaper.reader.model.html

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

@Xml
data class HtmlResorts(
	@param:Element val pages: List<HtmlResort>
) {

}
