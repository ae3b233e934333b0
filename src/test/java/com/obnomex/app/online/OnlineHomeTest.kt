/*
 * Checks the online home after a first start. The unique LoadOnlineDataWorkTag work must have
 * succeeded, storing the home and menu navigation in the app data preferences. The home must show
 * navigation entries as tabs, the first of which loads the start page in its web view. The bottom
 * navigation must lead to a recommendations screen that asks for sign-in, and to the user region
 * screen.
 */
package com.obnomex.app.online

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obnomex.app.AppHost
import com.obnomex.app.main.common.notloggedin.ui.NotLoggedInRecommendationsFragment
import com.obnomex.app.online.home.ui.NavigationTabFragment
import com.obnomex.app.online.recommendations.ui.RecommendationsFragment
import com.obnomex.app.online.web.ui.UserRegionFragment
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnlineHomeTest : OnlineSection() {

    @Test
    fun `the start's data worker stores the navigation, the home shows it as tabs of web pages, recommendations ask to sign in, the region tab opens`() {
        openOnline()
        AppHost.waitFor { AppHost.find(activity, "Lokales") != null }
        // get blocks until WorkManager answers, and single fails unless exactly one work ran under
        // that unique name.
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("LoadOnlineDataWorkTag").get()
        assertEquals(WorkInfo.State.SUCCEEDED, work.single().state)
        val stored = activity.getSharedPreferences("net.netzindianer.lr.SP_APP_DATA", 0)
        // The empty default makes a missing key fail the contains check instead of throwing.
        assertTrue(stored.getString("kHomeNavigation", "")!!.contains("/online/lokales.html"))
        assertTrue(stored.getString("kMenuNavigation", "")!!.contains("Ressorts"))

        assertNotNull(AppHost.find(activity, "Lokales"))
        assertNotNull(AppHost.find(activity, "Sport"))
        // The first NavigationTabFragment among the current fragment's children holds the first
        // tab's web view.
        val tab = current().childFragmentManager.fragments.first { it is NavigationTabFragment }
        assertEquals("https://localhost/online/start.html", shadowOf(webView(tab)).lastLoadedUrl)

        val bottom = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        bottom.selectedItemId = R.id.navigation_recommendations
        AppHost.idle()
        // The cast fails if the selection did not reach the recommendations fragment. The second
        // idle lets its child fragments attach.
        val recommendations = current() as RecommendationsFragment
        AppHost.idle()
        // For a signed-out reader, the recommendations fragment holds exactly one child, and that
        // child's single child must be the not-logged-in view.
        assertTrue(recommendations.childFragmentManager.fragments.single().childFragmentManager.fragments.single() is NotLoggedInRecommendationsFragment)
        bottom.selectedItemId = R.id.navigation_user_region
        AppHost.idle()
        assertTrue(current() is UserRegionFragment)
    }
}
