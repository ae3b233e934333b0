/*
 * A Robolectric test searches for a word and taps Merken on the hit while signed out, which brings
 * up the sign-in gate. Signing in from that gate must close it and keep the activity. A second
 * Merken then activates the bookmark, and the hit stays listed.
 */
package com.obnomex.app.tmgs

import com.obnomex.app.AppHost
import com.obnomex.app.signIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchGateSignInTest {
    @Test
    fun `a sign-in from the gate of a hit's bookmark leaves the gate, the hit is then kept`() {
        val epaper = startInGermany()
        tab(epaper, "Suche")
        search(epaper, "Stadtlauf")
        // Signed out, this first tap opens the sign-in gate rather than keeping the hit.
        AppHost.click(epaper, "Merken")
        AppHost.signIn(epaper)
        assertNull(AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen."))
        // The sign-in must not finish the search activity.
        assertFalse(epaper.isFinishing)
        AppHost.click(epaper, "Merken")
        // The activated state of the Merken view shows that the hit is now kept.
        assertTrue(AppHost.find(epaper, "Merken")!!.isActivated)
        assertTrue(texts(epaper).contains("Rekord beim Stadtlauf"))
    }
}
