/*
 * Maps the home navigation XML, a list of <item> entries under an <items> element, to immutable
 * data classes that the annotation-driven tikxml library reads and writes.
 */
package com.obnomex.app.data.datasource.online.navigation.home.model

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml
data class HomeNavigation(
    @Element
    @Path("items")
    val items: List<Item>
) {

    /**
     * Each entry's <linktext> child becomes title and its <link> child becomes link, and both are
     * declared non-null.
     */
    @Xml
    data class Item(
        @PropertyElement(name = "linktext")
        val title: String,
        @PropertyElement
        val link: String
    )

}
