/*
 * Caches the home navigation Metadata as JSON in SharedPreferences under one key, converting it
 * with Gson on the given dispatcher. Any Throwable is swallowed in both directions: reads fall
 * back to null, and a failed save is only logged and leaves the previous value in place.
 */
package com.obnomex.app.navigation.home.datasource

import android.content.SharedPreferences
import com.google.gson.Gson
import com.obnomex.app.data.datasource.online.navigation.menu.model.Metadata
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class HomeNavigationLocalDataSource(
    private val sharedPreferences: SharedPreferences,
    private val defaultDispatcher: CoroutineDispatcher
) {
    suspend fun getHomeNavigation(): Metadata? = withContext(defaultDispatcher) {
        return@withContext try {
            ihlog("localDS | stored json: ${readHomeNavigation()}")
            // No stored string means nothing has been cached yet, so null is returned without
            // parsing.
            val homeNavigation = readHomeNavigation() ?: return@withContext null
            val result = Gson().fromJson(homeNavigation, Metadata::class.java)
            ihlog("localDS | saved navigation: $result")
            result
        } catch (e: Throwable) {
            ihlog("localDS | GET EXCEPTION: $e")
            null
        }
    }

    suspend fun saveHomeNavigation(navigation: Metadata) {
        return withContext(defaultDispatcher) {
            try {
                val json = Gson().toJson(navigation)
                writeHomeNavigation(json)
            } catch (e: Throwable) {
                ihlog("localDS | SAVE EXCEPTION: $e")
            }
        }
    }

    private fun readHomeNavigation(): String? {
        return sharedPreferences.getString("kHomeNavigation", null)
    }

    private fun writeHomeNavigation(json: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without reporting a failure.
        sharedPreferences.edit().putString("kHomeNavigation", json).apply()
    }

    // Debug logging hook; messages are discarded.
    private fun ihlog(message: String) {
    }
}
