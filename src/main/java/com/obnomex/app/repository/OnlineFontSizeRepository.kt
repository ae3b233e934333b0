/*
 * Exposes the stored online font size as LiveData, always one of three steps, with flags for
 * whether a larger or smaller step exists. Increase and decrease read the current LiveData value,
 * move one step, and write the result to preferences, whose flow then feeds fontSize again.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.preferences.DataStorePreferenceStorage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class OnlineFontSizeRepository internal constructor(
    private val preferenceStorage: AppSettingsService,
    private val ioDispatcher: CoroutineDispatcher
) {

    private val fontSizes: List<Int> = listOf(1, 2, 3)

    /**
     * The injected storage must be a DataStorePreferenceStorage, or construction throws
     * ClassCastException.
     */
    private val fontSizeState: Flow<Int> =
        (preferenceStorage as DataStorePreferenceStorage).onlineFontSizeFlow

    val fontSize: LiveData<Int> = fontSizeState.asLiveData(ioDispatcher)
    val hasNext: LiveData<Boolean> = fontSize.map { currentFontSize ->
        val nextIndex = fontSizes.indexOf(currentFontSize) + 1
        nextIndex in fontSizes.indices
    }
    val hasPrevious: LiveData<Boolean> = fontSize.map { currentFontSize ->
        val previousIndex = fontSizes.indexOf(currentFontSize) - 1
        previousIndex in fontSizes.indices
    }

    suspend fun decreaseFontSize() = withContext(ioDispatcher) { updateFontSize(-1) }

    suspend fun increaseFontSize() = withContext(ioDispatcher) { updateFontSize(1) }

    private suspend fun updateFontSize(offset: Int) {
        // Null until a first value arrives; asLiveData collects only while observed, so without an
        // observer nothing changes.
        val currentFontSize = fontSize.value ?: return
        val currentIndex = fontSizes.indexOf(currentFontSize)
        val newIndex = currentIndex + offset
        // Size 1 with offset -1 gives index -1, outside 0..2, so nothing is written.
        if (newIndex in fontSizes.indices) {
            val newFontSize = fontSizes[newIndex]
            preferenceStorage.setOnlineFontSize(newFontSize)
        }
    }

}
