/*
 * Checks that a reader who is not signed in sees the login prompt in the e-paper bookmark list,
 * and sees it again after switching to the online list. The start and tab switching use the tmgs
 * test helpers.
 */
package com.obnomex.app.main.bookmarks

import com.obnomex.app.AppHost
import com.obnomex.app.tmgs.startInGermany
import com.obnomex.app.tmgs.tab
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarksGateTest {
    @Test
    fun `the e-paper and the online bookmark lists meet the login gate for a reader not signed in`() {
        val epaper = startInGermany()
        tab(epaper, "Merkliste")
        assertNotNull(AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen."))
        AppHost.click(epaper, "Online")
        assertNotNull(AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen."))
    }
}
