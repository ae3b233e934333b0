package com.obnomex.app.main.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AppStartupManager

/**
 * Hands the splash screen the first screen AppStartupManager chooses once the app data is loaded.
 */
class SplashViewModel(appStartupManager: AppStartupManager) : ViewModel() {
    val onAppInitDoneEvent: LiveData<ConsumableEvent.ConsumableValue<*>?> =
        appStartupManager.onAppInitDoneEvent
}
