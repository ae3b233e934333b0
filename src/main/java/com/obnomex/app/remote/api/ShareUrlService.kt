/*
 * Declares a suspend Retrofit call that requests a share URL from a caller-supplied endpoint.
 */
package com.obnomex.app.remote.api

import com.obnomex.app.data.remote.model.ShareUrl
import com.obnomex.app.util.Result

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface ShareUrlService {
    /**
     * id, pdfPlaceId and token all go into the query string, so the token travels in the request
     * URL.
     */
    @GET
    suspend fun getShareUrl(@Url url:String, @Query("id") id:Long, @Query("pdfPlaceId") pdfPlaceId:Int, @Query("token") authToken:String):Result<ShareUrl>
}
