/*
 * Models a gallery read from XML with TikXml annotations. The id comes from an attribute, name and
 * subline come from child elements, and the pictures come from picture elements nested in a
 * pictures wrapper.
 */
package com.obnomex.app.epaper.reader.model.html

import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml(name = "gallery")
data class HtmlGallery(

    @Attribute val id: String,
    @PropertyElement
    val name: String,
    @PropertyElement
    val subline: String,

    @Element
    @Path("pictures")
    val pictures: MutableList<HtmlPicture>?
) {

    @Xml(name = "picture")
    data class HtmlPicture(
        @Attribute
        val id: String,
        @Attribute
        val path: String,
        @Attribute
        val position: Int,
        @Attribute
        val filename: String,
        @PropertyElement
        val credit: String,
        @PropertyElement
        val description: String,
    )

}
