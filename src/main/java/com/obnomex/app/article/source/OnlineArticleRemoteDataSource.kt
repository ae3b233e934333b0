/*
 * Fetches a single article through the remote article service on the I/O dispatcher and reduces
 * the service's Result wrapper to a nullable article.
 */
package com.obnomex.app.article.source

import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.app.remote.api.ArticleService
import com.obnomex.app.util.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class OnlineArticleRemoteDataSource(private val onlineArticleService: ArticleService, private val ioDispatcher: CoroutineDispatcher) {

    suspend fun getArticleById(id: Int): OnlineArticle? {
        return withContext(ioDispatcher) {
            this@OnlineArticleRemoteDataSource.logd("remoteDS | getArticleById | id: $id")
            try {
                val requestResult = onlineArticleService.getArticle(id)
                this@OnlineArticleRemoteDataSource.logd("remoteDS | requestResult: $requestResult")
                // Any Result other than Result.Success casts to null. let has no safe call, so the
                // block runs either way and returns the data or null.
                return@withContext (requestResult as? Result.Success)?.data.let {
                    this@OnlineArticleRemoteDataSource.logd("remoteDS | dataResult: $it")
                    it
                }
            }
            catch (ex: Throwable) {
                this@OnlineArticleRemoteDataSource.logd("remoteDS | exception: $ex")
                return@withContext null
            }
        }
    }
}
