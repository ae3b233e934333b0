package com.obnomex.app.epaper.puzzle

import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.obnomex.app.AppHost
import com.obnomex.app.NPGApp
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.tmgs.startInGermany
import com.obnomex.app.tmgs.tab
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PuzzleTest {
    @Test
    fun `the puzzles tab meets the login gate, and a puzzle link opens the single puzzle at the app data's URL`() {
        val epaper = startInGermany()
        tab(epaper, "Rätsel")
        assertNotNull(AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen."))

        val app = ApplicationProvider.getApplicationContext<NPGApp>()
        app.appNavigator.postEvent(ConsumableEvent.ConsumableValue(R.id.action_global_fragment_dialog_puzzle_single, bundleOf(WebViewModel.KEY_URL to "puzzleUrl")))
        AppHost.idle()
        assertNotNull(AppHost.find(epaper, "Zurück"))
        val webView = org.robolectric.shadows.ShadowDialog.getShownDialogs().firstNotNullOf { it.findViewById<android.webkit.WebView>(R.id.web_view) }
        assertEquals("http://localhost:8089/p4p/pages/puzzles.html", shadowOf(webView).lastLoadedUrl)
    }
}
