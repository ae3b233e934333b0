package com.obnomex.app

import com.obnomex.app.adapter.AllBookmarksQueryAdapter
import d.b.a.d.a
import d.b.a.d.a0.f_2
import d.b.a.d.c_2
import d.b.a.d.i_2
import d.b.a.d.w
import java.util.Date

data class GetBookmarksQuery(
  val portal: String,
  val plenigoId: String
) : w<GetBookmarksQuery.Data> {
  /**
   * Must stay in step with OPERATION_DOCUMENT; editing the query text without updating this hash
   * leaves the two out of line.
   */
  override fun c(): String = OPERATION_ID

  override fun name(): String = OPERATION_NAME

  override fun d(): String = OPERATION_DOCUMENT

  override fun b(): a<Data> = c_2.b(AllBookmarksQueryAdapter, false, 1)

  /**
   * Variable names written here must match $portal and $plenigoId in OPERATION_DOCUMENT exactly.
   */
  override fun a(writer: f_2, customScalarAdapters: i_2) {
    writer.b1("portal")
    c_2.a_4.a(writer, customScalarAdapters,portal )
    writer.b1("plenigoId")
    c_2.a_4.a(writer, customScalarAdapters,plenigoId )
  }

  data class Data(
    val allBookmarks: AllBookmarks?
  ) : d.b.a.d.t.a

  data class AllBookmarks(
    val bookmarks: List<Bookmark?>
  )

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
     * The server field ortsmarke is aliased to location and nodes to bookmarks, so the response
     * keys match the Kotlin property names.
     */
    val OPERATION_DOCUMENT: String =
        "query GetBookmarks(${'$'}portal: String!, ${'$'}plenigoId: String!) { allBookmarks(condition: { portal: ${'$'}portal userPlenigoId: ${'$'}plenigoId } ) { bookmarks: nodes { id articleId userPlenigoId portal createdAt title subtitle location: ortsmarke url } } }"

    const val OPERATION_NAME: String = "GetBookmarks"
  }
}
