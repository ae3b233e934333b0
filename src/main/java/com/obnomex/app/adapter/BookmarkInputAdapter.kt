/*
 * Writes the fields of a CreateBookmarkMutation as JSON, for sending the mutation's values to the
 * server. It works only in the writing direction: reading it back always throws. Each string and
 * the articleId are written with the standard scalar adapters. createdAt is turned into a string
 * with the same zone-less seconds pattern that BookmarkAdapter uses, so it drops milliseconds and
 * uses the JVM default time zone.
 */
package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.IntAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import java.text.SimpleDateFormat
import java.util.Locale

object BookmarkInputAdapter : Adapter<CreateBookmarkMutation> {
    /**
     * Any attempt to read this type from a response ends here with IllegalStateException.
     */
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateBookmarkMutation =
	    throw IllegalStateException("Input type used in output position")

    /**
     * Key order here differs from BookmarkAdapter, with createdAt written last. That is harmless
     * for JSON objects, which are matched by key name.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CreateBookmarkMutation) {
        writer.name("plenigoId")
        StringAdapter.toJson(writer, customScalarAdapters, value.plenigoId)
        writer.name("portal")
        StringAdapter.toJson(writer, customScalarAdapters, value.portal)
        writer.name("articleId")
        IntAdapter.toJson(writer, customScalarAdapters, value.articleId)
        writer.name("title")
        StringAdapter.toJson(writer, customScalarAdapters, value.title)
        writer.name("subtitle")
        StringAdapter.toJson(writer, customScalarAdapters, value.subtitle)
        writer.name("location")
        StringAdapter.toJson(writer, customScalarAdapters, value.location)
        writer.name("url")
        StringAdapter.toJson(writer, customScalarAdapters, value.url)
        writer.name("createdAt")
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
        AnyAdapter.toJson(writer, customScalarAdapters, formatter.format(value.createdAt))
    }

}
