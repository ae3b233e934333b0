/*
 * Reads and writes the top-level Data of CreateBookmarkMutation. It forms the outer link of the
 * chain CreateBookmarkAdapter → BookmarkWrapperAdapter → BookmarkAdapter. Each level delegates its
 * single nested object to the next, through obj() and nullable(). A null or absent createBookmark
 * key gives Data with createBookmark set to null, and any unknown key ends the loop.
 */
package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj

object CreateBookmarkAdapter : Adapter<CreateBookmarkMutation.Data> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateBookmarkMutation.Data {
        var createBookmark: CreateBookmarkMutation.CreateBookmark? = null
        while(true) {
            when (reader.selectName(RESPONSE_NAMES)) {
                0 -> createBookmark = BookmarkWrapperAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
                else -> break
            }
        }
        return CreateBookmarkMutation.Data(
                createBookmark = createBookmark,
        )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CreateBookmarkMutation.Data) {
        writer.name("createBookmark")
        // The same wrapped adapter as in fromJson is used here, so a null createBookmark is
        // written as a JSON null.
        BookmarkWrapperAdapter.obj().nullable().toJson(writer, customScalarAdapters, value.createBookmark)
    }

    private val RESPONSE_NAMES: List<String> = listOf(
            "createBookmark",
    )
}
