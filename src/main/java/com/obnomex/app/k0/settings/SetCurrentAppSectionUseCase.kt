/*
 * Stores the given Section as the current app section through AppSettingsService.setSection, on
 * the dispatcher handed to the CoroutineUseCase base.
 */
package com.obnomex.app.k0.settings

import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.util.Section
import kotlinx.coroutines.CoroutineDispatcher

internal class SetCurrentAppSectionUseCase(
    private val preferenceStorage: AppSettingsService,
    ioDispatcher: CoroutineDispatcher,
) : CoroutineUseCase<Section, Unit>(ioDispatcher) {
    override suspend fun execute(parameters: Section) {
        preferenceStorage.setSection(parameters)
    }
}
