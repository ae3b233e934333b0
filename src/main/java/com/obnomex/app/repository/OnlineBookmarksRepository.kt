/*
 * Keeps the current user's online bookmarks for this app's portal. Create and remove send GraphQL
 * mutations through Apollo, then launch a sync in the external scope that fetches the remote list
 * and saves it to the local data source. isBookmarked and removeBookmarkBy read only that local
 * data, and the observable bookmarks list follows the current subscription. The user id is re-read
 * on every access, so create, sync and the local lookups do nothing, or return false, when no user
 * is present. Failures are logged and never rethrown to callers.
 */
package com.obnomex.app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.apollographql.apollo3.ApolloClient
import com.obnomex.app.CreateBookmarkMutation
import com.obnomex.app.RemoveBookmarkMutation
import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.app.bookmark.source.OnlineBookmarkLocalDataSource
import com.obnomex.app.bookmark.source.OnlineBookmarkRemoteDataSource
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import com.obnomex.p4p.core.App
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.netzindianer.lr.R

/**
 * Concrete implementation with the logic of a local/remote repository pattern to load online bookmarks
 * from the local data source or the cloud
 */
class OnlineBookmarksRepository constructor(
    private val localDataSource: OnlineBookmarkLocalDataSource,
    private val remoteDataSource: OnlineBookmarkRemoteDataSource,
    private val apolloClient: ApolloClient,
    private val externalAboRepository: AboRepository,
    private val applicationContext: Context,
    private val ioDispatcher: CoroutineDispatcher,
    private val externalScope: CoroutineScope
) {

    // Read from the current subscription on every access
    private val plenigoid get() = externalAboRepository.currentAbo.value?.userInfo?.plenigoid

    /**
     * Resolved once on first use and sent as the portal, so mutations and queries only touch
     * bookmarks belonging to this app.
     */
    private val appShortName by lazy { applicationContext.getString(R.string.app_short_name) }

    suspend fun createBookmark(article: OnlineArticle) {
        withContext(ioDispatcher) {
            plenigoid?.let { localPlenigoid ->
                try {
                    Log.d(logTag, "createBookmark | article: $article")

                    // createdAt falls back from the article's publish time to the app's server
                    // time and then to the device clock, so it is never null.
                    val mutation =
                        CreateBookmarkMutation(
                            plenigoId = localPlenigoid,
                            portal = appShortName,
                            articleId = article.itemId,
                            title = article.title,
                            subtitle = article.subtitle,
                            location = article.location,
                            url = article.url,
                            createdAt = article.publishedAt ?: App.get().serverTime ?: Date()
                        )
                    // Builds the call for the mutation and executes it
                    val response = apolloClient.mutation(mutation).execute()
                    // True if the response contains errors
                    if (response.hasErrors()) {
                        // Response errors are only logged, and execution continues, so the sync
                        // below is still launched after a rejected mutation.
                        Log.d(logTag, "createBookmark | response errors: ${response.errors}")
                    }

                    // Load the current data from the cloud again after bookmarking
                    externalScope.launch { syncBookmarks() }

                    response.data?.createBookmark?.bookmark?.let { responseBookmark ->
                        Log.d(logTag, "createBookmark | response data: $responseBookmark")
                    }
                } catch (t: Throwable) {
                    // Anything thrown while building or executing the call lands here. In that
                    // case the sync above is never launched, because execute threw before reaching
                    // it.
                    Log.d(logTag, "createBookmark | error: $t")
                    t.printStackTrace()
                }
            }
        }
    }

    /**
     * Answers from the local cache only, matching the bookmark's articleId against the article's
     * itemId. It returns false when no user id is available.
     */
    suspend fun isBookmarked(article: OnlineArticle): Boolean = withContext(ioDispatcher) {
        val localPlenigoid = plenigoid ?: return@withContext false
        localDataSource.getAllBookmarks(localPlenigoid, appShortName).any { bookmark ->
            bookmark.articleId == article.itemId
        }
    }

    suspend fun removeBookmark(bookmark: OnlineBookmark) {
        withContext(ioDispatcher) {
            Log.d(logTag, "removeBookmark | bookmark: $bookmark")
            try {
                // Deletion uses only the bookmark's server id, so unlike the other operations it
                // does not depend on a current user id.
                val mutation = RemoveBookmarkMutation(id = bookmark.id)
                // Builds the call for the mutation and executes it
                val response = apolloClient.mutation(mutation).execute()
                // True if the response contains errors
                if (response.hasErrors()) {
                    Log.d(logTag, "removeBookmark | response errors: ${response.errors}")
                }

                // Load the current data from the cloud again after removing the bookmark
                externalScope.launch { syncBookmarks() }

                response.data?.deleteBookmarkById?.let { deleteBookmarkResponse ->
                    if (deleteBookmarkResponse.deletedBookmarkId != null) {
                        Log.d(
                            logTag,
                            "removeBookmark | success: ${deleteBookmarkResponse.deletedBookmarkId}"
                        )
                    }
                }
            } catch (t: Throwable) {
                Log.d(logTag, "removeBookmark | error: $t")
                t.printStackTrace()
            }
        }
    }

    /**
     * Returns false when there is no user id and Unit otherwise, whether or not a matching
     * bookmark was found.
     */
    suspend fun removeBookmarkBy(id: Int) = withContext(ioDispatcher) {
        val localPlenigoid = plenigoid ?: return@withContext false
        localDataSource.getAllBookmarks(localPlenigoid, appShortName).find { bookmark ->
            bookmark.articleId == id
        }?.let { currentBookmark ->
            Log.d(logTag, "removeBookmarkBy | bookmark: $currentBookmark")

            // Only the first local bookmark whose articleId equals id is removed. Any further
            // duplicates stay until the following sync.
            removeBookmark(currentBookmark)
        }
        Unit
    }

    /**
     * switchMap drops the previous local query and starts a new one whenever the subscription
     * changes. This query is filtered by user id only, not by portal.
     */
    val bookmarks = externalAboRepository.currentAbo.switchMap {
        val localPlenigoid = it?.userInfo?.plenigoid ?: ""
        localDataSource.getBookmarksByPlenigoId(localPlenigoid)
    }.map {
        // Newest first. For example, bookmarks created at 10:00 and 12:00 are emitted as 12:00,
        // then 10:00.
        it.sortedByDescending { onlineBookmark -> onlineBookmark.createdAt }
    }

    /**
     * Runs after each create or remove, without being awaited.
     */
    private suspend fun syncBookmarks() = withContext(ioDispatcher) {
        plenigoid?.let {
            val remoteBookmarks = remoteDataSource.getAllBookmarks(it, appShortName)
            Log.d(logTag, "syncBookmarks | remoteResult: $remoteBookmarks")
            // A null remote result skips the save, leaving the local bookmarks as they were.
            remoteBookmarks?.let { bookmarks ->
                localDataSource.saveBookmarks(bookmarks)
            }
        }
    }
}
