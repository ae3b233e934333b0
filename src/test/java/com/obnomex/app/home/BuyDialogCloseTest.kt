/*
 * Opens the buy dialog of today's Süd issue twice, closing it first with its Schließen button and
 * then with back. Back must return the same home activity, with its issue button still shown.
 */
package com.obnomex.app.home

import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost.choose
import com.obnomex.app.home.HomeHost.day
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuyDialogCloseTest {
    @Test
    fun `the buy dialog closes with its close button and with back, the home stays`() {
        val home = AppHost.firstStart()
        choose(home, "Süd", day(0))
        HomeHost.tapId(home, "issue_button")
        AppHost.click(home, "Schließen")
        assertNull(AppHost.find(home, "E-Paper im Monatsabo"))
        HomeHost.tapId(home, "issue_button")
        // The dialog is waited for instead of assumed, since the tap's settling time may end
        // before it is shown.
        AppHost.waitFor { AppHost.find(home, "E-Paper im Monatsabo") != null }
        assertNotNull(AppHost.find(home, "E-Paper im Monatsabo"))
        assertSame(home, AppHost.back())
        assertNull(AppHost.find(home, "E-Paper im Monatsabo"))
        assertNotNull(HomeHost.view(home, "issue_button"))
    }
}
