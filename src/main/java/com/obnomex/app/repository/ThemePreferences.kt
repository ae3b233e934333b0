/*
 * Stores the dark theme flag in two places: SharedPreferences for synchronous reads and the
 * preference store, whose flow backs darkThemeLiveData.
 */
package com.obnomex.app.repository

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.preferences.DataStorePreferenceStorage
import kotlinx.coroutines.CoroutineDispatcher

class ThemePreferences(
    private val preferenceStorage: AppSettingsService, private val ioDispatcher: CoroutineDispatcher, private val sharedPreferences: SharedPreferences
) {

    val darkThemeLiveData: LiveData<Boolean> =
        (preferenceStorage as DataStorePreferenceStorage)
        .pdfLightDarkStyleFlow
        .asLiveData(ioDispatcher)

    /**
     * Defaults to false when the key was never written.
     */
    fun isDarkThemeEnabled(): Boolean {
        return sharedPreferences.getBoolean(PREF_KEY_LIGHT_DARK_THEME, false)
    }

    suspend fun setDarkThemeEnabled(enabled: Boolean) {
        // commit() writes synchronously before the store update, so isDarkThemeEnabled sees the
        // new value right after; it blocks the calling thread.
        sharedPreferences.edit().putBoolean(PREF_KEY_LIGHT_DARK_THEME, enabled).commit()
        preferenceStorage.setPdfLightDarkStyle(enabled)
    }

    companion object {
        private const val PREF_KEY_LIGHT_DARK_THEME = "PREF_KEY_LIGHT_DARK_THEME"
    }
}
