/*
 * Links the font-size dialog to the HTML font-size and theme repositories. It takes the exposed
 * LiveData from the repositories once, at construction. Each change request runs as a coroutine in
 * viewModelScope, so the UI sees the result only when the repository's LiveData updates.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.obnomex.app.main.common.base.FontSizeViewModel
import com.obnomex.app.repository.HtmlFontSizeRepository
import com.obnomex.app.repository.ThemePreferences
import kotlinx.coroutines.launch

class PdfContextMenuViewModel(
    private val htmlFontSizeRepository: HtmlFontSizeRepository,
    private val pdfThemeRepository: ThemePreferences,
    app: Application
) : FontSizeViewModel(app) {

    /**
     * Taken once, so every observer shares the repository's own LiveData.
     */
    private val darkThemeData = pdfThemeRepository.darkThemeLiveData
    private val canIncreaseFontSizeData = htmlFontSizeRepository.canIncrease
    private val canDecreaseFontSizeData = htmlFontSizeRepository.canDecrease

    override fun decreaseFontSize() {
        // Runs in viewModelScope, so the call is cancelled if the ViewModel is cleared before it
        // finishes.
        viewModelScope.launch {
            htmlFontSizeRepository.decreaseFontSize()
        }
    }

    override val canDecreaseFontSize: LiveData<Boolean> get() {
        return canDecreaseFontSizeData
    }

    override val canIncreaseFontSize: LiveData<Boolean> get() {
        return canIncreaseFontSizeData
    }

    override val darkModeLive: LiveData<Boolean> get() {
        return darkThemeData
    }

    override fun increaseFontSize() {
        viewModelScope.launch {
            htmlFontSizeRepository.increaseFontSize()
        }
    }

    override fun setDarkMode(enabled: Boolean) {
        viewModelScope.launch {
            pdfThemeRepository.setDarkThemeEnabled(enabled)
        }
    }
}
