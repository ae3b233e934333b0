package com.obnomex.app.adapter

import com.obnomex.app.CreateBookmarkMutation
import d.b.a.d.a
import d.b.a.d.a0.e_2
import d.b.a.d.a0.f_2
import d.b.a.d.c_2
import d.b.a.d.i_2

/**
 * A response without createBookmark yields Data with a null createBookmark instead of failing.
 */
object CreateBookmarkAdapter : a<CreateBookmarkMutation.Data> {
    override fun b(reader: e_2, customScalarAdapters: i_2): CreateBookmarkMutation.Data {
        var createBookmark: CreateBookmarkMutation.CreateBookmark? = null
        while(true) {
            when (reader.N0(RESPONSE_NAMES)) {
                0 -> createBookmark = c_2.a(c_2.b(BookmarkWrapperAdapter, false, 1)).b(reader, customScalarAdapters)
                else -> break
            }
        }
        return CreateBookmarkMutation.Data(
                createBookmark = createBookmark,
        )
    }

    override fun a(writer: f_2, customScalarAdapters: i_2, value: CreateBookmarkMutation.Data) {
        writer.b1("createBookmark")
        // Mirrors the read path so both directions use the same wrapper chain.
        c_2.a(c_2.b(BookmarkWrapperAdapter, false, 1)).a(writer, customScalarAdapters, value.createBookmark)
    }

    private val RESPONSE_NAMES: List<String> = listOf(
            "createBookmark",
    )
}
