/*
 * A Robolectric test checks that the tracking manager and the Firebase analytics flag are on after
 * the first start. It also checks that a relaunch does not ask for consent again. It feeds the
 * tracker an article entity and a screen view and polls the local collector's event log for them.
 * Then it rejects everything in the privacy manager, after which both switches are off and a later
 * screen view does not reach the collector.
 */
package com.obnomex.app.pushtrack

import app.tracking.TrackingManager
import com.obnomex.app.AppHost
import com.obnomex.app.ApplicationComponent
import com.obnomex.app.NPGApp
import com.obnomex.p4p.core.App
import dagger.hilt.internal.GeneratedComponentManagerHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * The flag is read with a default of false, so a missing preference counts as off.
     */
    private fun analyticsOn() = App.get().getSharedPreferences("firebase_analytics", 0).getBoolean("collectionEnabled", false)

    /**
     * The Hilt application component is reached through the app's generated component holder; the
     * cast fails if the app is not such a holder.
     */
    private fun component() = (App.get() as GeneratedComponentManagerHolder).componentManager().generatedComponent() as ApplicationComponent

    /**
     * Returns the collector's whole event log as one string, which the checks below search.
     */
    private fun collected() = URL("http://localhost:${AppHost.PORT}/snowplow/dwh/events").readText()

    @Test
    fun `the consent choice made at the start is kept and switches data collection, an article opened reaches the collector with its values`() {
        AppHost.firstStart()
        assertTrue(TrackingManager.getInstance().isEnabled)
        assertTrue(analyticsOn())
        val epaper = AppHost.launch(AppHost.launcher())
        // The consent button must not show on the relaunch, because the choice from the first
        // start is kept.
        assertNull(AppHost.find(epaper, "Alle akzeptieren"))
        assertTrue(TrackingManager.getInstance().isEnabled)

        // what the article screens give the tracker when an article opens
        val tracker = (App.get() as NPGApp).trackingManager.get()
        // Sets article id 4711 and section Lokales as the content entity for the screen views that
        // follow.
        tracker.updateArticleContentEntityFromId("4711", "Lokales", null)
        tracker.trackScreenView("Neue Radwege für Stadt")
        // The event reaches the collector after trackScreenView returns, so the test polls the
        // log.
        AppHost.waitFor { collected().contains("Neue Radwege für Stadt") }
        assertTrue(collected().contains("Neue Radwege für Stadt"))
        // The values sit inside an escaped JSON string in the log, so the checks look for
        // backslash-escaped quotes; the article id is stored as a number.
        assertTrue(collected().contains("""articleId\":4711,""") && collected().contains("""section\":\"Lokales"""))

        // the menu's privacy settings: the privacy manager, all rejected
        component().managerCoordinatorProvider.get().showPrivacyManager(epaper)
        AppHost.idle()
        AppHost.click(epaper, "Alle ablehnen")
        // Both switches must be off right after the click, with no idling in between.
        assertFalse(TrackingManager.getInstance().isEnabled)
        assertFalse(analyticsOn())
        tracker.trackScreenView("Nach der Ablehnung")
        AppHost.idle()
        // A screen view tracked after the rejection must not appear in the log.
        assertFalse(collected().contains("Nach der Ablehnung"))
    }
}
