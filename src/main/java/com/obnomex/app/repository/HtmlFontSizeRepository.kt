/*
 * Keeps the HTML font size at one of four steps and moves it up or down one step at a time. The
 * current size comes from the preference flow as LiveData, and canIncrease and canDecrease are
 * derived from it. The suspend methods read that LiveData's last value and write the neighbouring
 * step back to the preference service, which then emits the new size.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.preferences.DataStorePreferenceStorage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class HtmlFontSizeRepository(
    private val preferenceStorage: AppSettingsService,
    private val ioDispatcher: CoroutineDispatcher
) {

    private val fontSizes = listOf(1,2,3,4)

    /**
     * Requires the service to be a DataStorePreferenceStorage; any other implementation makes
     * construction throw ClassCastException.
     */
    private val fontSizeFlow = (preferenceStorage as DataStorePreferenceStorage).htmlFontSizeFlow
    val fontSize: LiveData<Int> = fontSizeFlow.asLiveData(ioDispatcher)
    /**
     * A size outside the list gives index -1, so canIncrease is true (new index 0) and canDecrease
     * is false; size 4 gives index 3, and 4 lies outside 0..3, so canIncrease is false.
     */
    val canIncrease: LiveData<Boolean> = fontSize.map { fontSize ->
        val index = fontSizes.indexOf(fontSize)
        val newIndex = index + 1
        newIndex in fontSizes.indices
    }
    val canDecrease: LiveData<Boolean> = fontSize.map { fontSize ->
        val index = fontSizes.indexOf(fontSize)
        val newIndex = index - 1
        newIndex in fontSizes.indices
    }

    suspend fun decreaseFontSize() = withContext(ioDispatcher) {
        // The value stays null until the LiveData has an active observer and has emitted; in that
        // case nothing is written.
        val currentFontSize = fontSize.value ?: return@withContext
        val index = fontSizes.indexOf(currentFontSize)
        val newIndex = index - 1
        if(newIndex in fontSizes.indices) {
            preferenceStorage.setHtmlFontSize(fontSizes[newIndex])
        }
    }

    suspend fun increaseFontSize() = withContext(ioDispatcher) {
        val currentFontSize = fontSize.value ?: return@withContext
        val index = fontSizes.indexOf(currentFontSize)
        val newIndex = index + 1
        // Starting from a size that is not in the list, this sets the size to 1.
        if(newIndex in fontSizes.indices) {
            preferenceStorage.setHtmlFontSize(fontSizes[newIndex])
        }
    }
}
