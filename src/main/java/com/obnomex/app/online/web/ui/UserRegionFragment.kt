/*
 * Shows the region web page with a fixed cache key "userRegionFragment" and the region LiveData as
 * its title source. After the view is created, it records a screen view and asks the
 * activity-scoped settings view model to open region selection.
 */
package com.obnomex.app.online.web.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.managers.AnalyticsTracker2
import javax.inject.Inject

class UserRegionFragment : HiltUserRegionWebFragment() {

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    private val screenName = "userRegionFragment"

    /**
     * Resolved lazily on first access, so webViewModel is not read while the fragment is being
     * constructed.
     */
    private val regionLiveData by lazy {
        webViewModel.region
    }

    override val cacheKey: String
        get() = screenName

    override val titleLiveData: LiveData<String>
        get() = regionLiveData

    private val settingsViewModel: SettingsViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        trackingManager.trackEpaperScreenView("online_region_screen")
        settingsViewModel.openRegionSelection()
    }
}
