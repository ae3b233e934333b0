/*
 * Declares a Retrofit suspend call that loads one article by its numeric id.
 */
package com.obnomex.app.remote.api

import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.app.util.Result

import retrofit2.http.GET
import retrofit2.http.Path

interface ArticleService {
    /**
     * The id fills the path segment, and the _XML=RSS query is always sent unchanged.
     */
    @GET("{articleId}?_XML=RSS")
    suspend fun getArticle(@Path("articleId") articleId:Int):Result<OnlineArticle>
}
