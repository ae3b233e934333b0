/*
 * Saves a region id for one section: the pair's first value is the id, and its second picks which
 * preference it is written to.
 */
package com.obnomex.app.k0.settings

import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.util.Section
import kotlinx.coroutines.CoroutineDispatcher

class SetCurrentRegionUseCase(
    private val preferenceStorage: AppSettingsService,
    ioDispatcher: CoroutineDispatcher,
) : CoroutineUseCase<Pair<Int, Section>, Unit>(ioDispatcher) {
    override suspend fun execute(parameters: Pair<Int, Section>) {
        // For example (5, ONLINE) calls setOnlineRegionId(5); any Section other than EPAPER or
        // ONLINE stores nothing.
        when (parameters.second) {
            Section.EPAPER -> preferenceStorage.setSavedRegionId(parameters.first)
            Section.ONLINE -> preferenceStorage.setOnlineRegionId(parameters.first)
            else -> {}
        }
    }
}
