/*
 * Data model for an article read from XML; its annotations give where each value sits under
 * NewsItem, and derived properties expose what the rest of the app reads. Title, subtitle,
 * location and descriptive properties all come from the first NewsComponent without a Duid, while
 * the access-rights text decides the freemium state.
 */
package com.obnomex.app.data.datasource.online.article.model

import android.net.Uri
import com.obnomex.app.config.AppConfig
import com.obnomex.app.managers.Avo
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml
import java.util.Date

@Xml(name = "xml")
data class OnlineArticle(
        @Path("NewsItem/Identification/NewsIdentifier")
        @PropertyElement(name = "NewsItemId")
        val itemId: Int,
        @Path("NewsItem/Identification/NewsIdentifier")
        @PropertyElement(name = "DateId")
        val dateId: Int,
        @Path("NewsItem/NewsManagement")
        @PropertyElement(name = "accessRights")
        val accessRights: String?,
        @Path("NewsItem/NewsManagement")
        @PropertyElement(name = "contenttype")
        val contentType: String?,
        @Element
        @Path("NewsItem")
        val newsComponents: List<NewsComponent>,
        @Path("NewsItem/NewsManagement")
        @PropertyElement(name = "ThisRevisionCreated")
        val publishedAt: Date? // When latest changes were published.
) {
    @Xml(name = "NewsComponent")
    data class NewsComponent(
            @Attribute(name = "Duid")
            val id: String?,
            @Attribute(name = "Value")
            @Path("DescriptiveMetadata/Location/Property")
            val location: String?,
            @Element(name = "Property")
            @Path("DescriptiveMetadata")
            val properties: List<Property>?,
            @Path("NewsLines")
            @PropertyElement(name = "HeadLine")
            val title: String?,
            @Path("NewsLines")
            @PropertyElement(name = "SubHeadLine")
            val subtitle: String?
    )

    @Xml
    data class Property(
            @Attribute(name = "FormalName")
            val formalName: String?,
            @Attribute(name = "Value")
            val value: String?
    )

    val freemiumState: Avo.FreemiumState?
        get() {
            /**
             * Matching is exact and case-sensitive, so any other text or a null accessRights gives
             * null. For example, "Available to all" with a capital A is not FREE.
             */
            return when (accessRights) {
                "available to all" -> Avo.FreemiumState.FREE
                "available to subscribers only" -> Avo.FreemiumState.PLUS
                else -> null
            }
        }

    val url: String
        get() {
            val scheme = "https"
            // itemId becomes the path under the configured article host, so item 42 gives an https
            // URL ending in /42. The URL is rebuilt on every access.
            return Uri.Builder().scheme(scheme).authority(AppConfig.articleHost).encodedPath(itemId.toString()).build().toString()
        }

    // First news component without a Duid.
    private val validNewsComponent: NewsComponent?
        get() = newsComponents.firstOrNull { it.id == null }

    /**
     * When every component has a Duid, or the chosen one has no headline, this yields an empty
     * string rather than null.
     */
    val title: String
        get() = validNewsComponent?.title?.trim() ?: ""

    val subtitle: String
        get() = validNewsComponent?.subtitle?.trim() ?: ""

    val location: String
        get() = validNewsComponent?.location?.trim() ?: ""


    // Looks up a descriptive property by its formal name in the first news component without a Duid.
    private fun getValidDescriptiveProperty(name: String) : String? {
        return newsComponents.firstOrNull { it.id == null }?.properties?.firstOrNull { it.formalName == name }?.value
    }

    val department: String?
        get() = getValidDescriptiveProperty("Department")?.trim()

    private val subDepartment: String?
        get() = getValidDescriptiveProperty("SubDepartment")?.trim()

    /**
     * Holds at most one entry. A SubDepartment of "  " trims to "" and is filtered out, giving an
     * empty list.
     */
    val subSections: List<String>
        get() = (subDepartment?.let { listOf(it) } ?: listOf()).filter { it.isNotEmpty() }

    override fun toString(): String {
        // Prints derived values rather than the constructor fields, so newsComponents is left out
        // and url is built on each call.
        return "OnlineArticle(itemId=$itemId, dateId=$dateId, title=$title, subtitle=$subtitle, accessRights=$accessRights, department=$department, subDepartment=$subDepartment, location=$location, url=$url, publishedAt=$publishedAt)"
    }
}
