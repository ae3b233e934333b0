/*
 * Declares storage for app settings: onboarding and tutorial flags, issue type, section, region
 * ids, PDF style and font sizes. Values are observed as Flow streams and written through suspend
 * setters, so writes must happen inside coroutines.
 */
package com.obnomex.app.preferences

import com.obnomex.app.util.Section
import kotlinx.coroutines.flow.Flow

/**
 * Each observe function pairs with a setter. The setters below setSavedRegionId have no observe
 * counterpart here.
 */
interface AppSettingsService {

    fun observeOnBoardingShown(): Flow<Boolean>
    suspend fun setOnBoardingShown(shown: Boolean)

    /**
     * The flow may emit null, while its setter accepts only non-null values.
     */
    fun observeIssuesType(): Flow<String?>
    suspend fun setIssuesType(issuesType: String)

    fun observeEpaperTutorialShown(): Flow<Boolean>
    suspend fun setEpaperTutorialShown(shown: Boolean)

    fun observeSection(): Flow<Section>
    suspend fun setSection(section: Section)

    fun observeOnlineTutorialShown(): Flow<Boolean>
    suspend fun setOnlineTutorialShown(shown: Boolean)

    fun observeSavedRegionId(): Flow<Int>
    suspend fun setSavedRegionId(id: Int)

    suspend fun setPdfLightDarkStyle(enabled: Boolean)

    suspend fun setOnlineRegionId(id: Int)

    suspend fun setOnlineFontSize(size: Int)

    suspend fun setHtmlFontSize(size: Int)
}
