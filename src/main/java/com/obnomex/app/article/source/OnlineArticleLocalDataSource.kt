/*
 * Wraps an article DAO so that each read and write runs on the injected I/O dispatcher, which lets
 * callers use it from any coroutine context.
 */
package com.obnomex.app.article.source

import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.app.data.local.room.dao.OnlineArticleDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class OnlineArticleLocalDataSource(private val onlineArticlesDao: OnlineArticleDao, private val ioDispatcher: CoroutineDispatcher) {

    suspend fun getAll(): List<OnlineArticle> {
        return withContext(ioDispatcher) {
            onlineArticlesDao.getAll()
        }
    }

    /**
     * Returns null both when the DAO yields no article and when the query throws, because every
     * Throwable is caught and only passed to logd. getAll and saveArticle have no such catch, so
     * their failures reach the caller.
     */
    suspend fun getArticleById(id: Int): OnlineArticle? {
        return withContext(ioDispatcher) {
            this@OnlineArticleLocalDataSource.logd("localDS | getArticleById | id: $id")
            try {
                val dataResult = onlineArticlesDao.getArticle(id)
                // let is called without a safe call, so the block runs and returns dataResult even
                // when it is null.
                dataResult.let {
                    this@OnlineArticleLocalDataSource.logd("localDS | dataResult: $dataResult")
                    return@withContext dataResult
                }
            }
            catch (ex: Throwable) {
                this@OnlineArticleLocalDataSource.logd("localDS | exception: $ex")
                return@withContext null
            }
        }
    }

    suspend fun saveArticle(article: OnlineArticle) {
        withContext(ioDispatcher) {
            this@OnlineArticleLocalDataSource.logd("saveArticle | article: $article")
            onlineArticlesDao.insert(article)
        }
    }
}
