/*
 * Describes the Apollo GraphQL mutation that deletes one bookmark by its numeric id.
 * serializeVariables writes that id as the only variable. DeleteBookmarkByIdMutationAdapter parses
 * the reply into Data, where deletedBookmarkId sits under two nullable levels.
 */
package com.obnomex.app

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.obnomex.app.adapter.DeleteBookmarkByIdMutationAdapter
import com.obnomex.app.serialization.BigIntDescriptor

data class RemoveBookmarkMutation(val id: Long) : Mutation<RemoveBookmarkMutation.Data> {

    data class Data(val deleteBookmarkById: DeleteBookmarkById?) : Mutation.Data

    /**
     * The deleted id comes back as a String, even though the id sent in is a Long.
     */
    data class DeleteBookmarkById(val deletedBookmarkId: String?)

    /**
     * A fixed operation id that belongs with the exact text of document(). Editing the query needs
     * a matching new value here.
     */
    override fun id(): String = "cdeed061fd32a60984e45c7937d061d62aacd6f9ae537779134f2e6ef0a32f12"

    /**
     * The id is typed as the BigInt scalar, so serializeVariables writes it through the custom
     * scalar adapter and not as a plain number.
     */
    override fun document(): String =
        "mutation RemoveBookmark(\$id: BigInt!) { deleteBookmarkById(input: { id: \$id } ) { deletedBookmarkId } }"

    override fun name(): String = "RemoveBookmark"

    override fun adapter(): Adapter<Data> = DeleteBookmarkByIdMutationAdapter.obj()

    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

    // Writes the id variable through the BigInt scalar adapter
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("id")
        // The Long is passed as Any, so its form in the JSON depends on the adapter registered for
        // BigIntDescriptor.descriptor.
        customScalarAdapters.responseAdapterFor<Any>(BigIntDescriptor.descriptor).toJson(writer, customScalarAdapters, id)
    }
}
