package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import com.obnomex.app.serialization.BigIntDescriptor
import d.b.a.d.a
import d.b.a.d.a0.e_2
import d.b.a.d.a0.f_2
import d.b.a.d.c_2
import d.b.a.d.i_2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads and writes CreateBookmarkMutation.Bookmark; every field is required, and any key missing
 * from the response ends in a NullPointerException when the object is built.
 */
object BookmarkAdapter : a<CreateBookmarkMutation.Bookmark> {
    override fun b(reader: e_2, customScalarAdapters: i_2): CreateBookmarkMutation.Bookmark {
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
            // Case numbers are positions in RESPONSE_NAMES; reordering that list without
            // renumbering these branches puts values into the wrong fields.
            when (reader.N0(RESPONSE_NAMES)) {
                // The same BigIntDescriptor lookup is used on write, so both directions treat id
                // alike.
                0 -> id = customScalarAdapters.f<Long>(BigIntDescriptor.descriptor).b(reader, customScalarAdapters)
                1 -> articleId = c_2.b.b(reader, customScalarAdapters)
                2 -> userPlenigoId = c_2.a_4.b(reader, customScalarAdapters)
                3 -> portal = c_2.a_4.b(reader, customScalarAdapters)
                4 -> {
                    val dateString = c_2.g.b(reader, customScalarAdapters) as String
                    // SimpleDateFormat is not thread-safe, so a new one per call avoids sharing
                    // it. The pattern has no zone, so the default time zone applies. parse(String)
                    // ignores trailing text, so fractional seconds or an offset after the seconds
                    // are dropped.
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
                    // A parse failure becomes null and then fails on !!, so a bad date surfaces as
                    // NullPointerException rather than ParseException.
                    createdAt = (try {
                         formatter.parse(dateString)
                    } catch (e: Throwable) {
                         null
                    })!!
                }
                5 -> title = c_2.a_4.b(reader, customScalarAdapters)
                6 -> subtitle = c_2.a_4.b(reader, customScalarAdapters)
                7 -> location = c_2.a_4.b(reader, customScalarAdapters)
                8 -> url = c_2.a_4.b(reader, customScalarAdapters)
                else -> break
            }
        }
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

    override fun a(writer: f_2, customScalarAdapters: i_2, value: CreateBookmarkMutation.Bookmark) {
        writer.b1("id")
        customScalarAdapters.f<Long>(BigIntDescriptor.descriptor).a(writer, customScalarAdapters, value.id)
        writer.b1("articleId")
        c_2.b.a(writer, customScalarAdapters, value.articleId)
        writer.b1("userPlenigoId")
        c_2.a_4.a(writer, customScalarAdapters, value.userPlenigoId)
        writer.b1("portal")
        c_2.a_4.a(writer, customScalarAdapters, value.portal)
        writer.b1("createdAt")
        // Writes whole seconds with no zone, so milliseconds are lost and a read-back value is
        // truncated.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
        c_2.g.a(writer, customScalarAdapters, formatter.format(value.createdAt))
        writer.b1("title")
        c_2.a_4.a(writer, customScalarAdapters, value.title)
        writer.b1("subtitle")
        c_2.a_4.a(writer, customScalarAdapters, value.subtitle)
        writer.b1("location")
        c_2.a_4.a(writer, customScalarAdapters, value.location)
        writer.b1("url")
        c_2.a_4.a(writer, customScalarAdapters, value.url)

    }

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
