/*
 * Backs the online font-size dialog by handing size changes to the repository and reading
 * increase/decrease availability straight from its hasNext and hasPrevious live data. Each change
 * runs as a coroutine in viewModelScope, so a pending change is cancelled once the view model is
 * cleared.
 */
package com.obnomex.app.online.article.ui.contextmenu

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obnomex.app.main.common.base.FontSizeViewModel
import com.obnomex.app.repository.OnlineFontSizeRepository
import kotlinx.coroutines.launch

class OnlineContextMenuViewModel(onlineFontSizeRepository: OnlineFontSizeRepository, app: Application) : FontSizeViewModel(app) {

    private val repository: OnlineFontSizeRepository = onlineFontSizeRepository
    private val darkMode: LiveData<Boolean> = MutableLiveData()

    /**
     * darkMode never gets a value, so dark-mode observers get nothing and setDarkMode ignores
     * input.
     */
    override val darkModeLive: LiveData<Boolean> get() = darkMode

    /**
     * Button state comes only from the repository; this class never writes these values itself.
     */
    override val canIncreaseFontSize: LiveData<Boolean> = onlineFontSizeRepository.hasNext
    override val canDecreaseFontSize: LiveData<Boolean> = onlineFontSizeRepository.hasPrevious

    /**
     * Returns before the repository finishes; updated limits reach the dialog through
     * canIncreaseFontSize and canDecreaseFontSize.
     */
    override fun decreaseFontSize() {
        viewModelScope.launch {
            repository.decreaseFontSize()
        }
    }

    override fun increaseFontSize() {
        viewModelScope.launch {
            repository.increaseFontSize()
        }
    }

    override fun setDarkMode(darkMode: Boolean) {
        //NOOP
    }
}
