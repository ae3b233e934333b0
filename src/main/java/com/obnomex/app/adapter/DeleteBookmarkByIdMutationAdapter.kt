/*
 * Converts the bookmark-removal mutation result between JSON and RemoveBookmarkMutation.Data,
 * reading and writing the one deleteBookmarkById key and passing its object to
 * DeletedBookmarkIdAdapter.
 */
package com.obnomex.app.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.obnomex.app.RemoveBookmarkMutation

object DeleteBookmarkByIdMutationAdapter : Adapter<RemoveBookmarkMutation.Data> {

    private val DELETE_BOOKMARK_FIELD = listOf("deleteBookmarkById")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): RemoveBookmarkMutation.Data {
        var deleteBookmarkById: RemoveBookmarkMutation.DeleteBookmarkById? = null

        loop@ while (true) {
            // Index 0 is deleteBookmarkById; any other selectName result stops the loop, so a
            // response without that key yields Data with a null deleteBookmarkById.
            when (reader.selectName(DELETE_BOOKMARK_FIELD)) {
                0 -> deleteBookmarkById = DeletedBookmarkIdAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
                else -> break@loop
            }
        }

        return RemoveBookmarkMutation.Data(deleteBookmarkById)
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: RemoveBookmarkMutation.Data) {
        // Only the key and its value are written; a null deleteBookmarkById is emitted as a JSON
        // null through nullable(), while obj() supplies the braces of a non-null one.
        writer.name("deleteBookmarkById")
        DeletedBookmarkIdAdapter.obj().nullable().toJson(writer, customScalarAdapters, value.deleteBookmarkById)
    }
}
