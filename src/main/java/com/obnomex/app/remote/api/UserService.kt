/*
 * Declares the user and purchase endpoints relative to the Retrofit base URL. The purchase calls
 * and logout return the raw Response, so callers check the HTTP status and read error bodies
 * themselves. Personal data comes back as a Call, which callers must execute or enqueue.
 */
package com.obnomex.app.remote.api

import com.obnomex.app.data.remote.model.ErrorResponse
import com.obnomex.app.data.remote.model.PurchaseInfo
import com.obnomex.app.data.remote.model.UserInfo

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {
    @FormUrlEncoded
    @POST("app/purchase/associate")
    suspend fun associatePurchase(
        @Field("token") token: String,
        @Field("plenigoid") plenigoId: String,
        @Field("source") source: String,
        @Field("appid") appId: String,
        @Field("operatingsystem") operatingSystem: String
    ): retrofit2.Response<PurchaseInfo>

    @FormUrlEncoded
    @POST("app/purchase/add")
    suspend fun addPurchase(
        @Field("payload") payload: String,
        @Field("source") source: String,
        @Field("appid") appId: String,
        @Field("operatingsystem") operatingSystem: String,
        @Field("appidentifier") appIdentifier: String
    ): retrofit2.Response<PurchaseInfo>

    /**
     * Unlike its siblings, this is not suspend; the session id, source and app id go in the query
     * string.
     */
    @GET("user/personaldatabysession")
    fun getPersonalData(
        @Query("sessionid") sessionId: String,
        @Query("source") source: String,
        @Query("appid") appId: String
    ): retrofit2.Call<UserInfo>

    @DELETE("user/logout")
    suspend fun logout(
        @Query("sessionid") sessionId: String,
        @Query("source") source: String,
        @Query("appid") appId: String
    ): retrofit2.Response<ErrorResponse>
}
