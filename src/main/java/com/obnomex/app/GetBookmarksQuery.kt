/*
 * Declares a GraphQL query that fetches every bookmark for one portal and one user id, together
 * with the Kotlin types its response is read into. The client sends the query text from document()
 * and writes the two variables through serializeVariables. The response is turned into Data by the
 * adapter that adapter() returns. In the query text, nodes is aliased to bookmarks and ortsmarke
 * to location, so the JSON keys the server returns match the field names of AllBookmarks and
 * Bookmark.
 */
package com.obnomex.app

import com.obnomex.app.adapter.AllBookmarksQueryAdapter
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import java.util.Date

data class GetBookmarksQuery(
  val portal: String,
  val plenigoId: String
) : Query<GetBookmarksQuery.Data> {
  override fun id(): String = OPERATION_ID

  override fun name(): String = OPERATION_NAME

  override fun document(): String = OPERATION_DOCUMENT

  /**
   * obj() wraps the adapter so that the surrounding JSON object is opened and closed around its
   * field reads and writes.
   */
  override fun adapter(): Adapter<Data> = AllBookmarksQueryAdapter.obj()

  override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

  /**
   * The names written here must match the $portal and $plenigoId variables declared in
   * OPERATION_DOCUMENT. Both are non-null Strings, so both keys are always written.
   */
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    writer.name("portal")
    StringAdapter.toJson(writer, customScalarAdapters,portal )
    writer.name("plenigoId")
    StringAdapter.toJson(writer, customScalarAdapters,plenigoId )
  }

  /**
   * allBookmarks is nullable, so a query that returns null for that field still parses into Data.
   */
  data class Data(
    val allBookmarks: AllBookmarks?
  ) : Query.Data

  data class AllBookmarks(
    val bookmarks: List<Bookmark?>
  )

  /**
   * location holds the server's ortsmarke field, renamed through the alias in the query text.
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
    val url: String
  )

  companion object {
    const val OPERATION_ID: String =
        "13981c233fec81e1a56799ebedff4cfb31346654c08f8bb342a3dd21b47aeaba"

    /**
     * ${'$'} puts a literal dollar sign into the Kotlin string, so the text reads $portal and is
     * not treated as string interpolation.
     */
    val OPERATION_DOCUMENT: String =
        "query GetBookmarks(${'$'}portal: String!, ${'$'}plenigoId: String!) { allBookmarks(condition: { portal: ${'$'}portal userPlenigoId: ${'$'}plenigoId } ) { bookmarks: nodes { id articleId userPlenigoId portal createdAt title subtitle location: ortsmarke url } } }"

    const val OPERATION_NAME: String = "GetBookmarks"
  }
}
