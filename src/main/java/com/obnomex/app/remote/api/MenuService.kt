/*
 * Declares a suspend Retrofit call that fetches the menu navigation list.
 */
package com.obnomex.app.remote.api

import com.obnomex.app.data.datasource.online.navigation.menu.model.NewMenuNavigation
import com.obnomex.app.util.Result

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface MenuService {
    @GET
    suspend fun fetchMenuNavigation(@Url url:String, @Header("Authorization") authorization:String):Result<List<NewMenuNavigation>>
}
