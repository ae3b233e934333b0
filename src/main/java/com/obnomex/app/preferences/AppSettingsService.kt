package com.obnomex.app.preferences

import com.obnomex.app.util.Section
import kotlinx.coroutines.flow.Flow

/**
 * Each observe function pairs with a setter. The setters below setBadgeCount have no observe
 * counterpart here.
 */
interface AppSettingsService {

    fun observeFirstLaunch(): Flow<Boolean>
    suspend fun setFirstLaunch(isFirstLaunch: Boolean)

    fun observeLanguage(): Flow<String?>
    suspend fun setLanguage(languageCode: String)

    fun observeLoggedIn(): Flow<Boolean>
    suspend fun setLoggedIn(isLoggedIn: Boolean)

    fun observeSection(): Flow<Section>
    suspend fun setSection(section: Section)

    fun observeNotificationsEnabled(): Flow<Boolean>
    suspend fun setNotificationsEnabled(areEnabled: Boolean)

    fun observeBadgeCount(): Flow<Int>
    suspend fun setBadgeCount(count: Int)

    suspend fun setBadgeEnabled(isEnabled: Boolean)

    suspend fun setLaunchCount(count: Int)

    suspend fun setVersionCode(count: Int)

    suspend fun setTabIndex(index: Int)
}
