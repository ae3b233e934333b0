/*
 * Declares two Retrofit calls keyed by customer id. Both return Call objects rather than
 * suspending, so callers must execute or enqueue each request themselves.
 */
package com.obnomex.app.remote.api

import com.obnomex.app.data.remote.model.UserAccessRights
import com.obnomex.app.data.remote.model.UserSubscriptions

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface CustomerService {

    /* get access rights of the customer */
    @GET("accessRights/{customerId}")
    fun getAccessRights(@Path("customerId") customerId : String) : Call<UserAccessRights>

    /* get subscriptions of the customer */
    @GET("customers/{customerId}/subscriptions")
    fun getSubscriptions(@Path("customerId") customerId : String) : Call<UserSubscriptions>

}
