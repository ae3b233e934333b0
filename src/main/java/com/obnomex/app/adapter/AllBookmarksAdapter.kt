/*
 * Converts between JSON and the AllBookmarks wrapper, whose only field is a list of bookmarks.
 * fromJson reads keys until selectName returns an index that is not in RESPONSE_NAMES. Each list
 * element is handled by BookmarkAdapter2, wrapped with obj() and nullable(), so null entries in
 * the list are kept. If the bookmarks key is absent, the !! on return throws.
 */
package com.obnomex.app.adapter

import com.obnomex.app.GetBookmarksQuery
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ListAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj

object AllBookmarksAdapter : Adapter<GetBookmarksQuery.AllBookmarks> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetBookmarksQuery.AllBookmarks {
    var bookmarks: List<GetBookmarksQuery.Bookmark?>? = null
    while(true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> bookmarks = ListAdapter(BookmarkAdapter2.obj().nullable()).fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    return GetBookmarksQuery.AllBookmarks(
        bookmarks = bookmarks!!,
    )
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: GetBookmarksQuery.AllBookmarks) {
    writer.name("bookmarks")
    // The writer reuses the same element adapter as fromJson, so nullable entries also survive
    // when the list is written back out.
    ListAdapter(BookmarkAdapter2.obj().nullable()).toJson(writer, customScalarAdapters, value.bookmarks)
  }

  private val RESPONSE_NAMES: List<String> = listOf(
      "bookmarks",
  )
}
