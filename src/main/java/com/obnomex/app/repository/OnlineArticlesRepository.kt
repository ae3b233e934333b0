/*
 * Looks up online articles, reading the local source first and falling back to the remote source
 * on a miss, and stores remote hits locally. Every call runs on the injected dispatcher.
 */
package com.obnomex.app.repository

import com.obnomex.app.article.source.OnlineArticleLocalDataSource
import com.obnomex.app.article.source.OnlineArticleRemoteDataSource
import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class OnlineArticlesRepository(
    private val onlineArticleLocalDataSource: OnlineArticleLocalDataSource,
    private val onlineArticleRemoteDataSource: OnlineArticleRemoteDataSource,
    private val ioDispatcher: CoroutineDispatcher
) {
    suspend fun getAll() = withContext(ioDispatcher) {
        onlineArticleLocalDataSource.getAll()
    }

    /**
     * A null id returns null without touching either source, and a local hit returns at once, so
     * the remote source is queried only when the local source has no article.
     */
    suspend fun getArticleById(id: Int?): OnlineArticle? = withContext(ioDispatcher) {
        "getArticleById | id: $id".log()
        if (id == null) {
            return@withContext null
        }
        val localResult = onlineArticleLocalDataSource.getArticleById(id)
        "getArticleById | localResult: $localResult".log()
        if (localResult != null) {
            return@withContext localResult
        }
        val remoteResult = onlineArticleRemoteDataSource.getArticleById(id)
        "getArticleById | remoteResult: $remoteResult".log()
        // Only a non-null remote result is saved, so later lookups of that id are answered
        // locally.
        remoteResult?.let {
            onlineArticleLocalDataSource.saveArticle(it)
        }
        return@withContext remoteResult
    }

    // Log hook; does nothing.
    private fun String.log() {
    }
}
