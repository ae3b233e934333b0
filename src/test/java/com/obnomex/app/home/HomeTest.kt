/*
 * Covers the home's region and day selectors. Choosing Nord and two days ago shows both on their
 * cards and loads a cover. Picking a day ten days back, which has no issue, falls back to today's
 * date. Today's issue is locked, and taking the free option of yesterday's issue leaves today's
 * without access or download. A new launch still shows Nord.
 */
package com.obnomex.app.home

import android.widget.TextView
import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost.choose
import com.obnomex.app.home.HomeHost.day
import com.obnomex.app.home.HomeHost.shown
import com.obnomex.app.home.HomeHost.view
import com.obnomex.p4p.core.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Reads the value text inside a selector card, found by the card's id name.
     */
    private fun value(activity: android.app.Activity, card: String) =
        (view(activity, card)!!.findViewById<TextView>(net.netzindianer.lr.R.id.filter_type_value)).text.toString()

    @Test
    fun `the home shows the issue of the chosen region and day, a locked one opens the buy flow whose free option it is refused, the region is kept`() {
        val home = AppHost.firstStart()
        choose(home, "Nord", day(2))
        assertEquals("Nord", value(home, "region_selection_button"))
        assertEquals(shown(day(2)), value(home, "date_selection_button"))
        AppHost.waitFor { (view(home, "issue_cover") as android.widget.ImageView).drawable != null }
        assertNotNull((view(home, "issue_cover") as android.widget.ImageView).drawable)
        // a day without an issue shows the region's newest one
        HomeHost.tapId(home, "date_selection_button")
        HomeHost.tap(home, day(10).dayOfMonth.toString())
        assertEquals(shown(day(0)), value(home, "date_selection_button"))
        // today's issue is not free: a tap offers the subscriptions
        HomeHost.tapId(home, "issue_button")
        assertNotNull(AppHost.find(home, "E-Paper im Monatsabo"))
        // the free option of another day's issue gets the platform's refusal for this one
        HomeHost.takeFree(home, "Rundschau Nord", day(1))
        HomeHost.settle(3000)
        val today = App.get().currentAppContext.pageConfig.getGroup(11).currentIssue
        assertFalse(App.get().accessManager.hasDocAccess(today))
        assertFalse(today.isDownloaded)

        val again = AppHost.launch(AppHost.launcher())
        assertEquals("Nord", value(again, "region_selection_button"))
    }
}
