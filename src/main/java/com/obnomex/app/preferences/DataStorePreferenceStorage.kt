/*
 * Persists app settings in a Jetpack DataStore of Preferences and exposes each one as a Flow,
 * paired with a suspending setter. Each key in PreferenceKeys has a flow that maps every emission
 * of dataStore.data to that key's value, substituting a default when the key is absent. The
 * matching setter writes the key inside dataStore.edit. All flows read the one DataStore, so a
 * write through any setter makes each flow emit again, even if its own value is unchanged. Reading
 * before any write yields the defaults.
 */
package com.obnomex.app.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.obnomex.app.util.Section
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStorePreferenceStorage(private val dataStore: DataStore<Preferences>) : AppSettingsService {

    /**
     * The string names are the stored identifiers; renaming one loses the value previously saved
     * under it.
     */
    object PreferenceKeys {
        val savedRegionKey = intPreferencesKey("prefSavedRegion")
        val onlineSavedRegionKey = intPreferencesKey("prefSavedRegionOnline")
        val issuesTypeKey = stringPreferencesKey("prefSavedIssuesType")
        val sectionKey = intPreferencesKey("prefAppSection")
        val onBoardingShownKey = booleanPreferencesKey("prefOnBoardingShown")
        val onlineFontSizeKey = intPreferencesKey("prefOnlineFontSize")
        val htmlFontSizeKey = intPreferencesKey("prefHtmlFontSize")
        val epaperTutorialShownKey = booleanPreferencesKey("prefEpaperTutorialShown")
        val onlineTutorialShownKey = booleanPreferencesKey("prefOnlineTutorialShown")
        val pdfLightDarkStyleKey = booleanPreferencesKey("prefPdfLightDarkStyle")
    }

    /**
     * An absent region reads as -1 until setSavedRegionId writes one.
     */
    private val savedRegionFlow: Flow<Int> = dataStore.data.map {
        it[PreferenceKeys.savedRegionKey] ?: -1
    }

    /**
     * Stored under its own key, separate from savedRegionKey, so the online region and the saved
     * region change independently; also -1 when unset.
     */
    val onlineRegionFlow: Flow<Int> = dataStore.data.map {
        it[PreferenceKeys.onlineSavedRegionKey] ?: -1
    }

    /**
     * Reads as "pdf" when nothing was stored; setIssuesType writes any string without checking it.
     */
    private val issuesTypeFlow: Flow<String> = dataStore.data.map {
        it[PreferenceKeys.issuesTypeKey] ?: "pdf"
    }

    // The section is stored by ordinal; an unknown ordinal fails the non-null check
    private val sectionFlow: Flow<Section> = dataStore.data.map {
        // An absent key reads as ordinal 0, the first Section value. Because ordinals are stored,
        // reordering or removing Section values silently remaps or breaks stored choices.
        Section.values().getOrNull(it[PreferenceKeys.sectionKey] ?: 0)!!
    }

    private val onBoardingShownFlow: Flow<Boolean> = dataStore.data.map {
        it[PreferenceKeys.onBoardingShownKey] ?: false
    }

    /**
     * Stored as a plain integer with no range check; unset online size reads as 1, while the HTML
     * size below defaults to 2.
     */
    val onlineFontSizeFlow: Flow<Int> = dataStore.data.map {
        it[PreferenceKeys.onlineFontSizeKey] ?: 1
    }
    
    val htmlFontSizeFlow: Flow<Int> = dataStore.data.map {
        it[PreferenceKeys.htmlFontSizeKey] ?: 2
    }

    private val epaperTutorialShownFlow: Flow<Boolean> = dataStore.data.map {
        it[PreferenceKeys.epaperTutorialShownKey] ?: false
    }

    private val onlineTutorialShownFlow: Flow<Boolean> = dataStore.data.map {
        it[PreferenceKeys.onlineTutorialShownKey] ?: false
    }
    
    /**
     * Public flow read directly rather than through an observe method; false until
     * setPdfLightDarkStyle stores a value.
     */
    val pdfLightDarkStyleFlow: Flow<Boolean> = dataStore.data.map {
        it[PreferenceKeys.pdfLightDarkStyleKey] ?: false
    }

    override fun observeOnBoardingShown(): Flow<Boolean> = onBoardingShownFlow

    override suspend fun setSavedRegionId(id: Int) {
        dataStore.edit {
            it[PreferenceKeys.savedRegionKey] = id
        }
    }

    override suspend fun setOnlineFontSize(size: Int) {
        dataStore.edit {
            it[PreferenceKeys.onlineFontSizeKey] = size
        }
    }

    override suspend fun setHtmlFontSize(size: Int) {
        dataStore.edit {
            it[PreferenceKeys.htmlFontSizeKey] = size
        }
    }

    override suspend fun setEpaperTutorialShown(shown: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.epaperTutorialShownKey] = shown
        }
    }

    override suspend fun setPdfLightDarkStyle(enabled: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.pdfLightDarkStyleKey] = enabled
        }
    }

    override fun observeEpaperTutorialShown(): Flow<Boolean> = epaperTutorialShownFlow

    override suspend fun setOnlineTutorialShown(shown: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.onlineTutorialShownKey] = shown
        }
    }

    override fun observeSection(): Flow<Section> = sectionFlow

    /**
     * Writes the ordinal that sectionFlow turns back into a Section, so both sides must agree on
     * Section's declaration order.
     */
    override suspend fun setSection(section: Section) {
        dataStore.edit {
            it[PreferenceKeys.sectionKey] = section.ordinal
        }
    }

    override suspend fun setOnlineRegionId(id: Int) {
        dataStore.edit {
            it[PreferenceKeys.onlineSavedRegionKey] = id
        }
    }

    override fun observeOnlineTutorialShown(): Flow<Boolean> = onlineTutorialShownFlow

    override fun observeSavedRegionId(): Flow<Int> = savedRegionFlow

    override suspend fun setOnBoardingShown(
        shown: Boolean
    ) {
        dataStore.edit {
            it[PreferenceKeys.onBoardingShownKey] = shown
        }
    }

    override suspend fun setIssuesType(issuesType: String) {
        dataStore.edit {
            it[PreferenceKeys.issuesTypeKey] = issuesType
        }
    }

    override fun observeIssuesType(): Flow<String> = issuesTypeFlow
}
