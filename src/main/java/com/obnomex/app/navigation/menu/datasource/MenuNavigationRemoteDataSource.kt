/*
 * Fetches menu navigation metadata from a URL held in the current app parameters, sending a
 * configured auth token, on the injected IO dispatcher. An absent or empty URL yields null without
 * any request, and any throwable during the call or while unpacking the response also yields null.
 */
package com.obnomex.app.navigation.menu.datasource

import com.obnomex.app.config.AppConfig
import com.obnomex.app.data.datasource.online.navigation.menu.model.Metadata
import com.obnomex.app.data.datasource.online.navigation.menu.model.NewMenuNavigation
import com.obnomex.app.remote.api.MenuService
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.util.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class MenuNavigationRemoteDataSource(
    private val newNavigationService: MenuService,
    private val ioDispatcher: CoroutineDispatcher,
    private val appSettingsRepository: AppSettingsRepository
) {

    /**
     * Re-read on every access, so a changed parameter takes effect on the next fetch.
     */
    private val navigationUrl get() = appSettingsRepository.currentParameters()?.optString("menuNavUrl")

    suspend fun getMenuNavigation(): Metadata? = withContext(ioDispatcher) {
        navigationUrl
            ?.takeIf { it.isNotEmpty() }
            ?.let { url ->
                try {
                    val auth = AppConfig.menuNavAuthToken
                    val result = newNavigationService.fetchMenuNavigation(url, auth)
                    // only the first navigation entry of a successful response is used
                    (result as? Result.Success<*>)
                        ?.data
                        ?.let { it as List<*> }
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { (it[0] as NewMenuNavigation).metadata }
                } catch (e: Throwable) {
                    // This also covers cast failures when the data is not a list of
                    // NewMenuNavigation entries.
                    null
                }
            }
    }
}
