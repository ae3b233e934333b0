package com.obnomex.app.k0.settings

import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.usecases.base.CoroutineUseCase
import kotlinx.coroutines.CoroutineDispatcher

class SetCurrentIssueTypeUseCase(
    private val preferenceStorage: AppSettingsService,
    private val trackingManager: AnalyticsTracker2,
    ioDispatcher: CoroutineDispatcher,
) : CoroutineUseCase<String, Unit>(ioDispatcher) {
    /**
     * The issue type is stored through setIssuesType. The same string then updates the tracker's
     * environment, so analytics follow the chosen mode.
     */
    override suspend fun execute(parameters: String) {
        preferenceStorage.setIssuesType(parameters)
        trackingManager.updateEnvironmentEntityForMode(parameters)
    }
}
