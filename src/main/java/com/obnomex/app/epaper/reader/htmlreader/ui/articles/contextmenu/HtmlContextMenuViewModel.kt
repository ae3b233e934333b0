/*
 * Adapts HtmlFontSizeRepository to the FontSizeViewModel contract. Size changes run as coroutines
 * on viewModelScope. The enable flags for the increase and decrease buttons are the repository's
 * own LiveData, passed through unchanged.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.articles.contextmenu

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obnomex.app.main.common.base.FontSizeViewModel
import com.obnomex.app.repository.HtmlFontSizeRepository
import kotlinx.coroutines.launch

class HtmlContextMenuViewModel(
    private val htmlFontSizeRepository: HtmlFontSizeRepository,
    app: Application,
) : FontSizeViewModel(app) {
    /**
     * This is never given a value, so observers of darkModeLive get no emissions.
     */
    private val darkMode: LiveData<Boolean> = MutableLiveData()
    //value directly from repository
    private val canIncrease: LiveData<Boolean> = htmlFontSizeRepository.canIncrease
    //value directly from repository
    private val canDecrease: LiveData<Boolean> = htmlFontSizeRepository.canDecrease

    override val darkModeLive: LiveData<Boolean> get() = darkMode

    override fun setDarkMode(dark: Boolean) {
        //no-op
    }

    override fun increaseFontSize() {
        // Because it runs in viewModelScope, a pending change is cancelled once the ViewModel is
        // cleared.
        viewModelScope.launch { htmlFontSizeRepository.increaseFontSize() }
    }

    override fun decreaseFontSize() {
        viewModelScope.launch { htmlFontSizeRepository.decreaseFontSize() }
    }

    /**
     * The dialog observes these to enable or disable its buttons.
     */
    override val canDecreaseFontSize: LiveData<Boolean> get() = canDecrease
    override val canIncreaseFontSize: LiveData<Boolean> get() = canIncrease
}
