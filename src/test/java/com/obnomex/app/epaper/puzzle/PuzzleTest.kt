/*
 * Walks the puzzles tab of a session begun with startInGermany. Signed out, the tab shows the
 * sign-in prompt; after signIn the prompt goes and the PuzzleFragment's WebViewModel holds the
 * local puzzles page. A navigation event for the single-puzzle dialog, posted on the app's
 * navigator, then opens a dialog with a Zurück button whose web view loads that same page.
 */
package com.obnomex.app.epaper.puzzle

import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.obnomex.app.epaper.puzzle.ui.PuzzleFragment
import androidx.test.core.app.ApplicationProvider
import com.obnomex.app.AppHost
import com.obnomex.app.NPGApp
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.signIn
import com.obnomex.app.tmgs.startInGermany
import com.obnomex.app.tmgs.tab
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PuzzleTest {
    /**
     * Depth-first over the fragment tree: each fragment is listed before those in its child
     * manager, so nested fragments are found too.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    @Test
    fun `the puzzles tab meets the login gate, lets the signed-in user through to the puzzles page, and a puzzle link opens the single puzzle`() {
        val epaper = startInGermany()
        tab(epaper, "Rätsel")
        assertNotNull(AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen."))
        AppHost.signIn(epaper)
        AppHost.waitFor { AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen.") == null }
        assertNull(AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen."))
        // the puzzle's web view is given the app data's page (Robolectric's web view keeps no page to look at)
        val puzzle = fragments((epaper as FragmentActivity).supportFragmentManager).first { it is PuzzleFragment }
        assertEquals("http://localhost:8089/p4p/pages/puzzles.html", ViewModelProvider(puzzle)[WebViewModel::class.java].resolvedUrl.value)

        val app = ApplicationProvider.getApplicationContext<NPGApp>()
        // The event carries the dialog's action id and a bundle with "puzzleUrl" under KEY_URL;
        // AppHost.idle then lets the navigator handle it.
        app.appNavigator.postEvent(ConsumableEvent.ConsumableValue(R.id.action_global_fragment_dialog_puzzle_single, bundleOf(WebViewModel.KEY_URL to "puzzleUrl")))
        AppHost.idle()
        assertNotNull(AppHost.find(epaper, "Zurück"))
        // Shown dialogs are searched newest first, and the first holding a web_view is taken, so
        // an older dialog's web view is not picked.
        val webView = org.robolectric.shadows.ShadowDialog.getShownDialogs().reversed().firstNotNullOf { it.findViewById<WebView>(R.id.web_view) }
        assertEquals("http://localhost:8089/p4p/pages/puzzles.html", shadowOf(webView).lastLoadedUrl)
    }
}
