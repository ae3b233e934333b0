/*
 * Reads and writes the CreateBookmark wrapper object, whose single nullable field holds the
 * created bookmark. The inner object is delegated to BookmarkAdapter, wrapped with obj() for the
 * object braces and nullable() for JSON null. A missing bookmark key leaves the field null instead
 * of throwing, unlike the required fields inside BookmarkAdapter.
 */
package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj

object BookmarkWrapperAdapter : Adapter<CreateBookmarkMutation.CreateBookmark> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateBookmarkMutation.CreateBookmark {
        var bookmark: CreateBookmarkMutation.Bookmark? = null
        while(true) {
            when (reader.selectName(RESPONSE_NAMES)) {
                // A JSON null here yields a null bookmark without calling BookmarkAdapter.
                0 -> bookmark = BookmarkAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
                else -> break
            }
        }
        return CreateBookmarkMutation.CreateBookmark(
                bookmark = bookmark,
        )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CreateBookmarkMutation.CreateBookmark) {
        writer.name("bookmark")
        BookmarkAdapter.obj().nullable().toJson(writer, customScalarAdapters, value.bookmark)
    }

    private val RESPONSE_NAMES: List<String> = listOf(
            "bookmark",
    )
}
