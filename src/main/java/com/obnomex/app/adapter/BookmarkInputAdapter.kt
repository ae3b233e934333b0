package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import d.b.a.d.a
import d.b.a.d.a0.e_2
import d.b.a.d.a0.f_2
import d.b.a.d.c_2
import d.b.a.d.i_2
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Write-only adapter for mutation variables; reading always throws.
 */
object BookmarkInputAdapter : a<CreateBookmarkMutation> {
    override fun b(reader: e_2, customScalarAdapters: i_2): CreateBookmarkMutation =
	    throw IllegalStateException("Input type used in output position")

    /**
     * Field order here differs from BookmarkAdapter, with createdAt last. Keys are matched by
     * name, so order only changes the output layout.
     */
    override fun a(writer: f_2, customScalarAdapters: i_2, value: CreateBookmarkMutation) {
        writer.b1("plenigoId")
        c_2.a_4.a(writer, customScalarAdapters, value.plenigoId)
        writer.b1("portal")
        c_2.a_4.a(writer, customScalarAdapters, value.portal)
        writer.b1("articleId")
        c_2.b.a(writer, customScalarAdapters, value.articleId)
        writer.b1("title")
        c_2.a_4.a(writer, customScalarAdapters, value.title)
        writer.b1("subtitle")
        c_2.a_4.a(writer, customScalarAdapters, value.subtitle)
        writer.b1("location")
        c_2.a_4.a(writer, customScalarAdapters, value.location)
        writer.b1("url")
        c_2.a_4.a(writer, customScalarAdapters, value.url)
        writer.b1("createdAt")
        // Same zone-less seconds format as BookmarkAdapter, so milliseconds are dropped before
        // sending.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
        c_2.g.a(writer, customScalarAdapters, formatter.format(value.createdAt))
    }

}
