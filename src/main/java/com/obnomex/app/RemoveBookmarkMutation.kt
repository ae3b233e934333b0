package com.obnomex.app

import com.obnomex.app.adapter.DeleteBookmarkByIdMutationAdapter
import com.obnomex.app.serialization.BigIntDescriptor

/**
 * The Long id is sent as the GraphQL BigInt scalar, not as a plain Int.
 */
data class RemoveBookmarkMutation(val id: Long) : d.b.a.d.q<RemoveBookmarkMutation.Data> {

    /**
     * Both levels are nullable, so callers must handle a missing result or a missing deleted id.
     */
    data class Data(val deleteBookmarkById: DeleteBookmarkById?) : d.b.a.d.t.a

    data class DeleteBookmarkById(val deletedBookmarkId: String?)

    override fun c(): String = "cdeed061fd32a60984e45c7937d061d62aacd6f9ae537779134f2e6ef0a32f12"

    override fun d(): String =
        "mutation RemoveBookmark(\$id: BigInt!) { deleteBookmarkById(input: { id: \$id } ) { deletedBookmarkId } }"

    override fun name(): String = "RemoveBookmark"

    override fun b(): d.b.a.d.a<Data> = d.b.a.d.c_2.b(DeleteBookmarkByIdMutationAdapter, false, 1)

    // Writes the id variable through the BigInt scalar adapter
    override fun a(writer: d.b.a.d.a0.f_2, customScalarAdapters: d.b.a.d.i_2) {
        writer.b1("id")
        customScalarAdapters.f<Any>(BigIntDescriptor.type).a(writer, customScalarAdapters, id)
    }
}
