/*
 * Loads home and menu navigation metadata, first from the local cache and then from the remote
 * source, and exposes each as LiveData that emits only on change. syncNavigation runs both reloads
 * at once and returns when both finish, since withContext waits for its launched children. Each
 * reload posts the cached copy if present, tries remote up to three times, and on success posts
 * the remote copy and saves it locally for the next sync.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import com.obnomex.app.data.datasource.online.navigation.menu.model.Metadata
import com.obnomex.app.navigation.home.datasource.HomeNavigationLocalDataSource
import com.obnomex.app.navigation.home.datasource.HomeNavigationRemoteDataSource
import com.obnomex.app.navigation.menu.datasource.MenuNavigationLocalDataSource
import com.obnomex.app.navigation.menu.datasource.MenuNavigationRemoteDataSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnlineNavigationRepository internal constructor(
    private val homeLocalDataSource: HomeNavigationLocalDataSource,
    private val homeRemoteDataSource: HomeNavigationRemoteDataSource,
    private val menuLocalDataSource: MenuNavigationLocalDataSource,
    private val menuRemoteDataSource: MenuNavigationRemoteDataSource,
    private val ioDispatcher: CoroutineDispatcher
) {

    private val homeMetadataState = MutableLiveData<Metadata>()
    /**
     * Drops a post equal to the current value, so a remote copy equal to the cache does not notify
     * observers twice; this relies on Metadata's equals.
     */
    private val homeMetadata: LiveData<Metadata> =
        homeMetadataState.distinctUntilChanged()

    private val menuMetadataState = MutableLiveData<Metadata>()
    private val menuMetadata: LiveData<Metadata> =
        menuMetadataState.distinctUntilChanged()

    val homeNavigation: LiveData<Metadata>
        get() = homeMetadata

    val menuNavigation: LiveData<Metadata>
        get() = menuMetadata

    private suspend fun reloadHomeNavigation() {
        withContext(ioDispatcher) {
            val cachedHomeMetadata = homeLocalDataSource.getHomeNavigation()

            d { "reloadHomeNavigation | from local: $cachedHomeMetadata" }
            // With no cache, observers get nothing until a remote attempt succeeds.
            if (cachedHomeMetadata != null) {
                homeMetadataState.postValue(cachedHomeMetadata)
            }

            // up to three remote attempts, waiting one second after each miss
            var remoteHomeMetadata: Metadata?
            var tryCount = 0
            do {
                tryCount++
                remoteHomeMetadata = homeRemoteDataSource.getHomeNavigation()
                d { "reloadHomeNavigation | tryCount: $tryCount | from remote: $remoteHomeMetadata" }
                // The delay also runs after the third miss, so a full failure takes about three
                // seconds plus request time before the loop exits.
                if (remoteHomeMetadata == null) delay(1000)
            } while (remoteHomeMetadata == null && tryCount < 3)
            // If all attempts fail, the cached value stays shown and the cache is not touched.
            if (remoteHomeMetadata != null) {
                homeMetadataState.postValue(remoteHomeMetadata)
                homeLocalDataSource.saveHomeNavigation(remoteHomeMetadata)
            }
        }
    }

    /**
     * Same steps as reloadHomeNavigation, using the menu sources and state.
     */
    private suspend fun reloadMenuNavigation() {
        withContext(ioDispatcher) {
            val cachedMenuMetadata = menuLocalDataSource.getMenuNavigation()

            d { "reloadMenuNavigation | from local: $cachedMenuMetadata" }
            if (cachedMenuMetadata != null) {
                menuMetadataState.postValue(cachedMenuMetadata)
            }

            // up to three remote attempts, waiting one second after each miss
            var remoteMenuMetadata: Metadata?
            var tryCount = 0
            do {
                tryCount++
                remoteMenuMetadata = menuRemoteDataSource.getMenuNavigation()
                d { "reloadMenuNavigation | tryCount: $tryCount | from remote: $remoteMenuMetadata" }
                if (remoteMenuMetadata == null) delay(1000)
            } while (remoteMenuMetadata == null && tryCount < 3)
            if (remoteMenuMetadata != null) {
                menuMetadataState.postValue(remoteMenuMetadata)
                menuLocalDataSource.saveMenuNavigation(remoteMenuMetadata)
            }
        }
    }

    suspend fun syncNavigation() = withContext(ioDispatcher) {
        // Both children run concurrently; an exception in either cancels the other and is rethrown
        // from syncNavigation.
        launch { reloadHomeNavigation() }
        launch { reloadMenuNavigation() }
    }

}
