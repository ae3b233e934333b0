/*
 * Maps one bookmark between its JSON form and GetBookmarksQuery.Bookmark. fromJson collects the
 * nine fields in any order into local variables and builds the Bookmark once the loop ends; toJson
 * writes them back in the order of BOOKMARK_FIELDS. The id goes through whatever adapter is
 * registered in CustomScalarAdapters for BigIntDescriptor.descriptor, and createdAt is converted
 * between Date and text with one fixed pattern in both directions.
 */
package com.obnomex.app.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.IntAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.obnomex.app.GetBookmarksQuery
import com.obnomex.app.serialization.BigIntDescriptor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BookmarkAdapter2: Adapter<GetBookmarksQuery.Bookmark> {
    /**
     * The position of each name here is the index selectName returns, so the numbered branches in
     * fromJson must keep this order.
     */
    private val BOOKMARK_FIELDS = listOf("id", "articleId", "userPlenigoId", "portal", "createdAt", "title", "subtitle", "location", "url")
    override fun fromJson(
        reader: JsonReader,
        customScalarAdapters: CustomScalarAdapters
    ): GetBookmarksQuery.Bookmark {
        var id : Long? = null
        var articleId : Int? = null
        var userPlenigoId : String? = null
        var portal : String? = null
        var created : Date? = null
        var title : String? = null
        var subtitle : String? = null
        var location : String? = null
        var url : String? = null

        // Keys can arrive in any order; a repeated key overwrites the earlier value, and any
        // selectName result outside 0..8 ends the loop.
        loop@ while (true) {
            when (reader.selectName(BOOKMARK_FIELDS)) {
                0 -> id = customScalarAdapters.responseAdapterFor<Long>(BigIntDescriptor.descriptor).fromJson(reader, customScalarAdapters)
                1 -> articleId = IntAdapter.fromJson(reader, customScalarAdapters)
                2 -> userPlenigoId = StringAdapter.fromJson(reader, customScalarAdapters)
                3 -> portal = StringAdapter.fromJson(reader, customScalarAdapters)
                4 -> {
                    val tempString = AnyAdapter.fromJson(reader, customScalarAdapters) as String
                    // The pattern has no zone or fraction, so parsing uses the JVM's default time
                    // zone and stops after the seconds: a value ending in T10:15:30.000Z parses to
                    // 10:15:30 local time, with the suffix ignored.
                    val makeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
                    var date: Date? = null
                    try {
                        date = makeFormat.parse(tempString)
                    } catch (throwable: Throwable) {
                        // Ignore.
                    }
                    created = date!!
                }
                5 -> title = StringAdapter.fromJson(reader, customScalarAdapters)
                6 -> subtitle = StringAdapter.fromJson(reader, customScalarAdapters)
                7 -> location = StringAdapter.fromJson(reader, customScalarAdapters)
                8 -> url = StringAdapter.fromJson(reader, customScalarAdapters)
                else -> break@loop
            }
        }

        // Every field is required: the !! checks throw a NullPointerException if any of the nine
        // keys was absent or null in the JSON.
        return GetBookmarksQuery.Bookmark(
            id = id!!,
            articleId = articleId!!,
            userPlenigoId = userPlenigoId!!,
            portal = portal!!,
            createdAt = created!!,
            title = title!!,
            subtitle = subtitle!!,
            location = location!!,
            url = url!!
        )
    }

    override fun toJson(
        writer: JsonWriter,
        customScalarAdapters: CustomScalarAdapters,
        value: GetBookmarksQuery.Bookmark
    ) {
        // Names and values are written without beginObject, so the caller must have opened the
        // bookmark object.
        writer.name("id")
        customScalarAdapters.responseAdapterFor<Long>(BigIntDescriptor.descriptor).toJson(writer, customScalarAdapters, value.id)
        writer.name("articleId")
        IntAdapter.toJson(writer, customScalarAdapters, value.articleId)
        writer.name("userPlenigoId")
        StringAdapter.toJson(writer, customScalarAdapters, value.userPlenigoId)
        writer.name("portal")
        StringAdapter.toJson(writer, customScalarAdapters, value.portal)
        writer.name("createdAt")
        // Formatting with the same pattern drops milliseconds, so a createdAt of 10:15:30.250 is
        // written as T10:15:30 and reads back as 10:15:30.000.
        val makeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
        AnyAdapter.toJson(writer, customScalarAdapters, makeFormat.format(value.createdAt))
        writer.name("title")
        StringAdapter.toJson(writer, customScalarAdapters, value.title)
        writer.name("subtitle")
        StringAdapter.toJson(writer, customScalarAdapters, value.subtitle)
        writer.name("location")
        StringAdapter.toJson(writer, customScalarAdapters, value.location)
        writer.name("url")
        StringAdapter.toJson(writer, customScalarAdapters, value.url)
    }
}
