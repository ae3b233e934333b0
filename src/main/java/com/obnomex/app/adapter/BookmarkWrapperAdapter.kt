package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import d.b.a.d.a
import d.b.a.d.a0.e_2
import d.b.a.d.a0.f_2
import d.b.a.d.c_2
import d.b.a.d.i_2

/**
 * Unlike BookmarkAdapter, a missing bookmark key is not an error; the result just holds a null
 * bookmark.
 */
object BookmarkWrapperAdapter : a<CreateBookmarkMutation.CreateBookmark> {
    override fun b(reader: e_2, customScalarAdapters: i_2): CreateBookmarkMutation.CreateBookmark {
        var bookmark: CreateBookmarkMutation.Bookmark? = null
        while(true) {
            when (reader.N0(RESPONSE_NAMES)) {
                0 -> bookmark = c_2.a(c_2.b(BookmarkAdapter, false, 1)).b(reader, customScalarAdapters)
                else -> break
            }
        }
        return CreateBookmarkMutation.CreateBookmark(
                bookmark = bookmark,
        )
    }

    override fun a(writer: f_2, customScalarAdapters: i_2, value: CreateBookmarkMutation.CreateBookmark) {
        writer.b1("bookmark")
        // Uses the same adapter chain as the read path, so a written value reads back the same
        // way.
        c_2.a(c_2.b(BookmarkAdapter, false, 1)).a(writer, customScalarAdapters, value.bookmark)
    }

    private val RESPONSE_NAMES: List<String> = listOf(
            "bookmark",
    )
}
