/*
 * Reads and writes one CreateBookmarkMutation.Bookmark object from JSON. fromJson matches each key
 * against RESPONSE_NAMES and parses it into a local variable. It then builds the Bookmark with !!
 * on every field, so any missing key throws. id goes through whatever adapter is registered in
 * customScalarAdapters for BigIntDescriptor. createdAt goes through a SimpleDateFormat pattern
 * with no time zone, in both directions.
 */
package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import com.obnomex.app.serialization.BigIntDescriptor
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.IntAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BookmarkAdapter : Adapter<CreateBookmarkMutation.Bookmark> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateBookmarkMutation.Bookmark {
        var id: Long? = null
        var articleId: Int? = null
        var userPlenigoId: String? = null
        var portal: String? = null
        var createdAt: Date? = null
        var title: String? = null
        var subtitle: String? = null
        var location: String? = null
        var url: String? = null
        while(true) {
            when (reader.selectName(RESPONSE_NAMES)) {
                // The adapter for BigIntDescriptor must be registered in customScalarAdapters.
                // responseAdapterFor looks it up by that descriptor.
                0 -> id = customScalarAdapters.responseAdapterFor<Long>(BigIntDescriptor.descriptor).fromJson(reader, customScalarAdapters)
                1 -> articleId = IntAdapter.fromJson(reader, customScalarAdapters)
                2 -> userPlenigoId = StringAdapter.fromJson(reader, customScalarAdapters)
                3 -> portal = StringAdapter.fromJson(reader, customScalarAdapters)
                4 -> {
                    // The cast throws ClassCastException if the createdAt value is not a JSON
                    // string, for example a number.
                    val dateString = AnyAdapter.fromJson(reader, customScalarAdapters) as String
                    // A new formatter is made on every read. The pattern has no zone, so the text
                    // is read in the JVM default time zone. parse(String) may stop before the end
                    // of the text, so anything after the seconds, such as fractional seconds or an
                    // offset, is ignored.
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
                    // Any parse failure is caught and turned into null, and the !! then throws
                    // NullPointerException. An unparseable date therefore still aborts the whole
                    // read.
                    createdAt = (try {
                         formatter.parse(dateString)
                    } catch (e: Throwable) {
                         null
                    })!!
                }
                5 -> title = StringAdapter.fromJson(reader, customScalarAdapters)
                6 -> subtitle = StringAdapter.fromJson(reader, customScalarAdapters)
                7 -> location = StringAdapter.fromJson(reader, customScalarAdapters)
                8 -> url = StringAdapter.fromJson(reader, customScalarAdapters)
                else -> break
            }
        }
        // Every field is required here. One absent key, for example a response without subtitle,
        // fails with NullPointerException at its !!.
        return CreateBookmarkMutation.Bookmark(
                id = id!!,
                articleId = articleId!!,
                userPlenigoId = userPlenigoId!!,
                portal = portal!!,
                createdAt = createdAt!!,
                title=title!!,
                subtitle=subtitle!!,
                location=location!!,
                url=url!!,
        )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CreateBookmarkMutation.Bookmark) {
        writer.name("id")
        customScalarAdapters.responseAdapterFor<Long>(BigIntDescriptor.descriptor).toJson(writer, customScalarAdapters, value.id)
        writer.name("articleId")
        IntAdapter.toJson(writer, customScalarAdapters, value.articleId)
        writer.name("userPlenigoId")
        StringAdapter.toJson(writer, customScalarAdapters, value.userPlenigoId)
        writer.name("portal")
        StringAdapter.toJson(writer, customScalarAdapters, value.portal)
        writer.name("createdAt")
        // This is the same pattern as in fromJson, so written dates keep only whole seconds.
        // Milliseconds are dropped, and the time is expressed in the JVM default time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
        AnyAdapter.toJson(writer, customScalarAdapters, formatter.format(value.createdAt))
        writer.name("title")
        StringAdapter.toJson(writer, customScalarAdapters, value.title)
        writer.name("subtitle")
        StringAdapter.toJson(writer, customScalarAdapters, value.subtitle)
        writer.name("location")
        StringAdapter.toJson(writer, customScalarAdapters, value.location)
        writer.name("url")
        StringAdapter.toJson(writer, customScalarAdapters, value.url)

    }

    /**
     * The position of each name is the index that selectName returns, so this order must match the
     * numbered branches in fromJson.
     */
    private val RESPONSE_NAMES: List<String> = listOf(
            "id",
            "articleId",
            "userPlenigoId",
            "portal",
            "createdAt",
            "title",
            "subtitle",
            "location",
            "url",
    )
}
