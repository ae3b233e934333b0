/*
 * Caches menu navigation metadata as a JSON string in shared preferences under one fixed key,
 * converting with Gson both ways. Both public functions run on the injected dispatcher and swallow
 * any throwable, so callers get a null read or a skipped write instead of an exception.
 */
package com.obnomex.app.navigation.menu.datasource

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.obnomex.app.data.datasource.online.navigation.menu.model.Metadata
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class MenuNavigationLocalDataSource(
    private val sharedPreferences: SharedPreferences,
    private val defaultDispatcher: CoroutineDispatcher
) {

    /**
     * Returns null when nothing has been stored yet, which the read passes through as a null
     * result.
     */
    private fun getSavedMenuNavigation() = sharedPreferences.getString("kMenuNavigation", null)

    private fun storeMenuNavigation(navigation: String) {
        // The edit extension applies the change asynchronously rather than committing it.
        sharedPreferences.edit { putString("kMenuNavigation", navigation) }
    }

    suspend fun getMenuNavigation(): Metadata? =
        withContext(defaultDispatcher) {
            try {
                val navString = getSavedMenuNavigation()
                navString?.let {
                    Gson().fromJson(navString, Metadata::class.java)
                }
            } catch (e: Throwable) {
                // Malformed or incompatible JSON ends here as null.
                null
            }
        }

    suspend fun saveMenuNavigation(navigation: Metadata?) {
        withContext(defaultDispatcher) {
            try {
                // A null argument serializes to the JSON literal null, which a later read turns
                // back into a null result.
                val navString = Gson().toJson(navigation)
                storeMenuNavigation(navString)
            } catch (e: Throwable) {
                // a failed save leaves the stored navigation unchanged
            }
        }
    }
}
