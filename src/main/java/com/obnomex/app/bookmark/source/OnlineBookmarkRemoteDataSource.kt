/*
 * Loads a user's bookmarks for a portal with an Apollo GraphQL query and converts them into
 * OnlineBookmark objects. getAllBookmarks runs the network call on the I/O dispatcher, then hands
 * the raw list to mapToOnlineBookmarks, which switches to the default dispatcher for the
 * HTML-to-text conversion. A null result means the fetch threw or the response held no bookmark
 * list, while an empty list means the server returned none.
 */
package com.obnomex.app.bookmark.source

import android.text.Html
import com.apollographql.apollo3.ApolloClient
import com.obnomex.app.GetBookmarksQuery
import com.obnomex.app.article.source.logd
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class OnlineBookmarkRemoteDataSource(private val apolloClient: ApolloClient,
                                     private val defaultDispatcher: CoroutineDispatcher,
                                     private val ioDispatcher: CoroutineDispatcher) {

    /**
     * Null entries are dropped, and title, subtitle and location are decoded from HTML in compact
     * mode, so a title of "<b>Caf&eacute;</b>" becomes "Café". The other fields pass through
     * unchanged.
     */
    private suspend fun mapToOnlineBookmarks(bookmarks: List<GetBookmarksQuery.Bookmark?>): List<OnlineBookmark>{
        return withContext(defaultDispatcher) {
            bookmarks
                .filterNotNull()
                .map { bookmark ->
                    OnlineBookmark(bookmark.id, bookmark.articleId, bookmark.userPlenigoId, bookmark.portal, bookmark.createdAt,
                        Html.fromHtml(bookmark.title, Html.FROM_HTML_MODE_COMPACT).toString(),
                        Html.fromHtml(bookmark.subtitle, Html.FROM_HTML_MODE_COMPACT).toString(),
                        Html.fromHtml(bookmark.location, Html.FROM_HTML_MODE_COMPACT).toString(), bookmark.url)
                }
                .apply {
                    this@OnlineBookmarkRemoteDataSource.logd("mapToOnlineBookmarks | bookmarks count: ${this.size}")
                }
        }
    }

    suspend fun getAllBookmarks(plenigoId: String, portal: String): List<OnlineBookmark>? {
        return withContext(ioDispatcher) {
            try
            {
                this@OnlineBookmarkRemoteDataSource.logd("remoteDs | getAllBookmarks | plenigoId: $plenigoId, portal: $portal")
                val query = GetBookmarksQuery(portal, plenigoId)
                val response = apolloClient.query(query).execute()
                // GraphQL errors are only logged, not treated as failure, so any data that arrived
                // alongside them is still mapped and returned.
                if(response.hasErrors())
                {
                    this@OnlineBookmarkRemoteDataSource.logd("remoteDs | response errors: ${response.errors}")
                }
                val bookmarks = response.data?.allBookmarks?.bookmarks
                val dataResult = bookmarks?.let {
                    this@OnlineBookmarkRemoteDataSource.logd("remoteDs | response bookmarks count: ${it.size}")
                    mapToOnlineBookmarks(it)
                }
                this@OnlineBookmarkRemoteDataSource.logd("remoteDs | bookmarks count: ${dataResult?.size}")
                this@OnlineBookmarkRemoteDataSource.logd("remoteDs | bookmarks: ${dataResult}")
                return@withContext dataResult
            }
            catch (ex: Throwable) {
                this@OnlineBookmarkRemoteDataSource.logd("remoteDs | error: $ex")
                return@withContext null
            }
        }
    }

}
