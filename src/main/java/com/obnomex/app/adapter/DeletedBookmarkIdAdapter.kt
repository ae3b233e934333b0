/*
 * Reads and writes the object nested under deleteBookmarkById, which carries one optional
 * deletedBookmarkId string; fromJson leaves it null when the key is missing or null, and toJson
 * writes it whatever its value.
 */
package com.obnomex.app.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.obnomex.app.RemoveBookmarkMutation

object DeletedBookmarkIdAdapter: Adapter<RemoveBookmarkMutation.DeleteBookmarkById> {
    private val DELETED_BOOKMARK_ID_FIELD = listOf("deletedBookmarkId")
    override fun fromJson(
        reader: JsonReader,
        customScalarAdapters: CustomScalarAdapters
    ): RemoveBookmarkMutation.DeleteBookmarkById {
        var deletedBookmarkId : String? = null

        loop@ while (true) {
            // selectName returns 0 for deletedBookmarkId; any other result ends the loop, and a
            // repeated key keeps the last value read.
            when(reader.selectName(DELETED_BOOKMARK_ID_FIELD)) {
                0 -> deletedBookmarkId = NullableStringAdapter.fromJson(reader, customScalarAdapters)
                else -> break@loop
            }
        }

        return RemoveBookmarkMutation.DeleteBookmarkById(
            deletedBookmarkId = deletedBookmarkId
        )
    }

    override fun toJson(
        writer: JsonWriter,
        customScalarAdapters: CustomScalarAdapters,
        value: RemoveBookmarkMutation.DeleteBookmarkById
    ) {
        writer.name("deletedBookmarkId")
        // NullableStringAdapter writes a null id as a JSON null, so the key is present in the
        // output either way.
        NullableStringAdapter.toJson(writer, customScalarAdapters, value.deletedBookmarkId)
    }
}
