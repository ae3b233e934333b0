/*
 * Converts the bookmarks query result between JSON and GetBookmarksQuery.Data: fromJson reads the
 * one allBookmarks key and hands its object to AllBookmarksAdapter, and toJson writes it back the
 * same way.
 */
package com.obnomex.app.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.obnomex.app.GetBookmarksQuery

object AllBookmarksQueryAdapter : Adapter<GetBookmarksQuery.Data> {
    private val ALL_BOOKMARKS_FIELD = listOf("allBookmarks")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetBookmarksQuery.Data {
        var allBookmarks: GetBookmarksQuery.AllBookmarks? = null

        loop@ while (true) {
            // selectName gives the key's index in ALL_BOOKMARKS_FIELD, so 0 is allBookmarks; any
            // other result ends the loop, and a missing key leaves allBookmarks null.
            when (reader.selectName(ALL_BOOKMARKS_FIELD)) {
                0 -> allBookmarks = AllBookmarksAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
                else -> break@loop
            }
        }

        return GetBookmarksQuery.Data(allBookmarks)
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: GetBookmarksQuery.Data) {
        // Only the name and its value are written here; the enclosing object must already be open
        // on the writer.
        writer.name("allBookmarks")
        AllBookmarksAdapter.obj().nullable().toJson(writer, customScalarAdapters, value.allBookmarks)
    }
}
