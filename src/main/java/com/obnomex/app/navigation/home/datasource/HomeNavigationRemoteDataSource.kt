/*
 * Fetches the home navigation Metadata from the menu service on the IO dispatcher, using a URL
 * from the current app settings and the configured auth token. A missing or empty URL, a
 * non-success result, an empty list and any thrown error all yield null, so callers cannot tell
 * these cases apart.
 */
package com.obnomex.app.navigation.home.datasource

import com.obnomex.app.config.AppConfig
import com.obnomex.app.data.datasource.online.navigation.menu.model.Metadata
import com.obnomex.app.data.datasource.online.navigation.menu.model.NewMenuNavigation
import com.obnomex.app.remote.api.MenuService
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.util.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class HomeNavigationRemoteDataSource(
    private val navigationService: MenuService,
    private val appSettingsRepository: AppSettingsRepository,
    private val ioDispatcher: CoroutineDispatcher
) {
  /**
   * Read again from the app settings on every access; it is null when currentParameters() returns
   * null.
   */
  private val homeNavUrl: String? get() = appSettingsRepository.currentParameters()?.optString("homeNavUrl", "")

  suspend fun getHomeNavigation(): Metadata? = withContext(ioDispatcher) {
    ihlog("REMOTE DS url: $homeNavUrl - TOKEN: ${AppConfig.menuNavAuthToken}")
    if (homeNavUrl.isNullOrEmpty()) {
      return@withContext null
    }

    return@withContext try {
      val result = navigationService.fetchMenuNavigation(homeNavUrl!!, AppConfig.menuNavAuthToken)
      ihlog("remoteDS | result: $result")

      (result as? Result.Success<List<NewMenuNavigation>>)?.data?.firstOrNull()?.metadata
    } catch (e: Throwable) {
      ihlog("remoteDS | exception: $e")
      return@withContext null
    }
  }

  // Debug logging hook; messages are discarded.
  private fun ihlog(message: String) {
  }
}
