/*
 * Reads and replaces locally stored bookmarks through the ArticleStore DAO. It offers both an
 * observable LiveData view and one-shot suspend reads on the I/O dispatcher.
 */
package com.obnomex.app.bookmark.source

import androidx.lifecycle.LiveData
import com.obnomex.app.article.source.logd
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import com.obnomex.app.data.local.room.dao.ArticleStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class OnlineBookmarkLocalDataSource(private val onlineBookmarksDao: ArticleStore, private val ioDispatcher: CoroutineDispatcher) {

    /**
     * This method is neither suspend nor wrapped in withContext, so the DAO's LiveData is handed
     * back directly. It is keyed by plenigoId alone, unlike getAllBookmarks, which also filters by
     * portal.
     */
    fun getBookmarksByPlenigoId(plenigoId: String): LiveData<List<OnlineBookmark>>{
        return onlineBookmarksDao.observeBookmarks(plenigoId)
    }

    suspend fun getAllBookmarks(plenigoId: String, portal: String): List<OnlineBookmark> {
        return withContext(ioDispatcher) {
            this@OnlineBookmarkLocalDataSource.logd("localDs | getAllBookmarks | plenigoId: $plenigoId, portal: $portal")
            val dataResult = onlineBookmarksDao.getBookmarks(plenigoId, portal)
            this@OnlineBookmarkLocalDataSource.logd("localDs | result count: ${dataResult.size}, dataResult: ${dataResult}")
            return@withContext dataResult
        }
    }

    /**
     * There is no try/catch here, so a failure in replaceAll propagates to the caller.
     */
    suspend fun saveBookmarks(bookmarks: List<OnlineBookmark>) {
        withContext(ioDispatcher) {
            this@OnlineBookmarkLocalDataSource.logd("saveBookmarks | bookmarks count: ${bookmarks.size}")
            onlineBookmarksDao.replaceAll(bookmarks)
        }
    }
}
