/*
 * Creates one preferences DataStore per process as a Context extension and wraps it in a
 * DataStorePreferenceStorage that callers receive as an AppSettingsService.
 */
package com.obnomex.app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.preferences.DataStorePreferenceStorage

object DataStoreHolder {

    /**
     * The delegate lives inside the object so that only one DataStore exists for this file name,
     * because two live DataStores on the same file are an error.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
        name = "example.newsapp.APP_DATA"
    )

    fun createRepository(applicationContext: Context): AppSettingsService =
        DataStorePreferenceStorage(applicationContext.dataStore)
}
