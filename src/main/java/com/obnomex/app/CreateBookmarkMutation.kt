/*
 * Describes a GraphQL mutation for Apollo that creates a bookmark for a user and returns the
 * stored record. serializeVariables writes the constructor values as the operation's variables
 * through BookmarkInputAdapter. CreateBookmarkAdapter parses the server reply into the nested
 * Data, CreateBookmark and Bookmark classes. id(), name() and document() identify the operation
 * and carry its text.
 */
package com.obnomex.app

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.obnomex.app.adapter.BookmarkInputAdapter
import com.obnomex.app.adapter.CreateBookmarkAdapter
import java.util.Date

/**
 * Each property feeds one $-variable in document(). All of them are declared non-null (!) there, so none
 * may be null.
 */
data class CreateBookmarkMutation(
    val plenigoId: String,
    val portal: String,
    val articleId: Int,
    val title: String,
    val subtitle: String,
    val location: String,
    val url: String,
    val createdAt: Date
):Mutation<CreateBookmarkMutation.Data>{
    /**
     * Both levels are nullable, so callers must check createBookmark and then bookmark before
     * reading any field.
     */
    data class Data(val createBookmark: CreateBookmark?) : Mutation.Data

    data class CreateBookmark(val bookmark: Bookmark?)

    /**
     * Names match the selection set in document(). location is filled through the alias location:
     * ortsmarke.
     */
    data class Bookmark(
        val id: Long,
        val articleId: Int,
        val userPlenigoId: String,
        val portal: String,
        val createdAt: Date,
        val title: String,
        val subtitle: String,
        val location: String,
        val url: String,
    )


    /**
     * A fixed operation id. Apollo derives such ids from the operation text, so any change to
     * document() needs a matching new value here.
     */
    override fun id(): String = "6c2b208c31653797ec7a6e3bffaf93e6e828b60e90775261f611e9df11bf5645"

    /**
     * The dollar signs are escaped so that Kotlin keeps them as GraphQL variable markers and does
     * not treat them as string templates. On the server side, createdAt is typed as the Datetime
     * scalar, not a plain String.
     */
    override fun document(): String =
        "mutation CreateBookmark(\$plenigoId: String!, \$portal: String!, \$articleId: Int!, \$title: String!, \$subtitle: String!, \$location: String!, \$url: String!, \$createdAt: Datetime!) { createBookmark(input: { bookmark: { userPlenigoId: \$plenigoId portal: \$portal articleId: \$articleId title: \$title subtitle: \$subtitle ortsmarke: \$location url: \$url createdAt: \$createdAt }  } ) { bookmark { id articleId userPlenigoId portal createdAt title subtitle location: ortsmarke url } } }"

    override fun name(): String = "CreateBookmark"

    override fun adapter(): Adapter<Data> = CreateBookmarkAdapter.obj()

    /**
     * The root of the response tree, named data and typed as the schema's Mutation object.
     */
    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

    // Writes the mutation variables
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        // Passes the whole mutation, so the adapter reads every value it writes from these
        // properties.
        BookmarkInputAdapter.toJson(writer, customScalarAdapters, this)
    }
}
