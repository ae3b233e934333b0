package com.obnomex.app.adapter

import com.obnomex.app.GetBookmarksQuery
import d.b.a.d.a
import d.b.a.d.a0.e_2
import d.b.a.d.a0.f_2
import d.b.a.d.c_2
import d.b.a.d.i_2
import d.b.a.d.p

object AllBookmarksAdapter : a<GetBookmarksQuery.AllBookmarks> {
  override fun b(reader: e_2, customScalarAdapters: i_2): GetBookmarksQuery.AllBookmarks {
    var bookmarks: List<GetBookmarksQuery.Bookmark?>? = null
    while(true) {
      when (reader.N0(RESPONSE_NAMES)) {
        // BookmarkAdapter builds CreateBookmarkMutation.Bookmark, so BookmarkAdapter2 is used for
        // these GetBookmarksQuery elements.
        0 -> bookmarks = p(c_2.a(c_2.b(BookmarkAdapter2, false, 1))).b(reader, customScalarAdapters)
        else -> break
      }
    }
    // bookmarks is required; a response without it throws NullPointerException here.
    return GetBookmarksQuery.AllBookmarks(
        bookmarks = bookmarks!!,
    )
  }

  override fun a(writer: f_2, customScalarAdapters: i_2, value: GetBookmarksQuery.AllBookmarks) {
    writer.b1("bookmarks")
    p(c_2.a(c_2.b(BookmarkAdapter2, false, 1))).a(writer, customScalarAdapters, value.bookmarks)
  }

  private val RESPONSE_NAMES: List<String> = listOf(
      "bookmarks",
  )
}
