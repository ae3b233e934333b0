/*
 * Runs a background sync: navigation sync and, when a user id is passed in the input data, a
 * bookmark download, as concurrent coroutines on the injected dispatcher. Downloaded bookmarks are
 * saved locally and each bookmarked article is requested.
 */
package com.obnomex.app.data.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.obnomex.app.bookmark.source.OnlineBookmarkLocalDataSource
import com.obnomex.app.bookmark.source.OnlineBookmarkRemoteDataSource
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import com.obnomex.app.repository.OnlineArticlesRepository
import com.obnomex.app.repository.OnlineNavigationRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.netzindianer.lr.R

class LoadOnlineDataWork(
        appContext: Context,
        workerParameters: WorkerParameters,
        private val onlineNavigationRepository: OnlineNavigationRepository,
        private val onlineArticlesRepository: OnlineArticlesRepository,
        private val onlineBookmarkRemoteDataSource: OnlineBookmarkRemoteDataSource,
        private val onlineBookmarkLocalDataSource: OnlineBookmarkLocalDataSource,
        private val ioDispatcher: CoroutineDispatcher
) : CoroutineWorker(appContext, workerParameters) {

    /**
     * Read from resources on first access, which happens in the bookmark fetch loop.
     */
    private val appShortName: String by lazy {
        applicationContext.getString(R.string.app_short_name)
    }

    /**
     * withContext returns only after every coroutine launched here finishes; an exception in any
     * child makes it throw instead of returning success.
     */
    override suspend fun doWork(): Result = withContext(ioDispatcher) {

        launch {
            onlineNavigationRepository.syncNavigation()
        }

        val userId = inputData.getString("kPlenigoId")
        // Without the id, no bookmark work starts.
        if (userId != null) {
            launch {
                // Up to three attempts to fetch the remote bookmarks, pausing between failures
                var remoteBookmarks: List<OnlineBookmark>? = null
                for (i in 0 until 3) {
                    remoteBookmarks = onlineBookmarkRemoteDataSource.getAllBookmarks(userId, appShortName)
                    if (remoteBookmarks != null) break
                    // A null result counts as a failure, and the 600 ms pause also follows the
                    // third failed attempt.
                    delay(600)
                }

                "doWork | remote bookmarks: ${remoteBookmarks?.size}"

                remoteBookmarks ?: return@launch

                launch {
                    onlineBookmarkLocalDataSource.saveBookmarks(remoteBookmarks)
                }
                // Runs alongside the local save; articles are requested one at a time in list
                // order and their results are not kept.
                launch {
                    remoteBookmarks.forEach { remoteBookmark ->
                        onlineArticlesRepository.getArticleById(remoteBookmark.articleId)
                    }
                }
            }
        }

        Result.success()
    }

}
