package com.obnomex.app.preferences

import com.obnomex.app.util.Section
import kotlinx.coroutines.flow.Flow

/**
 * Each observe function pairs with a setter. The setters below setSavedRegionId have no observe
 * counterpart here.
 */
interface AppSettingsService {

    fun observeFirstLaunch(): Flow<Boolean>
    suspend fun setFirstLaunch(isFirstLaunch: Boolean)

    fun observeLanguage(): Flow<String?>
    suspend fun setLanguage(languageCode: String)

    fun observeLoggedIn(): Flow<Boolean>
    suspend fun setEpaperTutorialShown(shown: Boolean)

    fun observeSection(): Flow<Section>
    suspend fun setSection(section: Section)

    fun observeNotificationsEnabled(): Flow<Boolean>
    suspend fun setOnlineTutorialShown(shown: Boolean)

    fun observeBadgeCount(): Flow<Int>
    suspend fun setSavedRegionId(id: Int)

    suspend fun setPdfLightDarkStyle(enabled: Boolean)

    suspend fun setOnlineRegionId(id: Int)

    suspend fun setOnlineFontSize(size: Int)

    suspend fun setHtmlFontSize(size: Int)
}
