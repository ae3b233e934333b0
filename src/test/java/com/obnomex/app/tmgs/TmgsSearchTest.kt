/*
 * Top-level helpers start the app in Berlin time, click a tab by its text, gather the shown texts
 * of the activity and its dialogs, and run a search in the TMGS field; the tests of this package
 * share them. The test sends an empty search, a hit phrase and a miss phrase, narrows the hit with
 * the Zeitraum filter and widens it again. Signed out, Merken must bring up the sign-in gate and
 * the headline must lead to the subscription offer.
 */
package com.obnomex.app.tmgs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obnomex.app.AppHost
import com.obnomex.p4p.tmgs.TmgsManager
import java.util.TimeZone
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as a reader in Germany sees it (the stand-in dates its issues in Berlin time). */
internal fun startInGermany(): Activity {
    // The default zone is set before the app starts, so every date the app works out afterwards
    // uses it.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
    return AppHost.firstStart()
}

/** Clicks the clickable view holding the given text, as a tab of the bottom navigation. */
internal fun tab(activity: Activity, text: String) {
    var view: View = AppHost.find(activity, text) ?: throw AssertionError("no \"$text\"")
    // Climbs to the nearest clickable ancestor; PdfHost.clickRow instead looks for one with a
    // click listener.
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    AppHost.idle()
}

/** The shown texts of the activity and its dialogs. */
internal fun texts(activity: Activity): List<String> =
    (listOf(activity.window.decorView) + org.robolectric.shadows.ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }).flatMap { texts(it) }

/**
 * Walks the tree and keeps only shown, non-blank TextView texts; a hidden ViewGroup hides its
 * whole subtree.
 */
private fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Types the phrase into the search field and starts the search. */
internal fun search(activity: Activity, phrase: String) {
    activity.findViewById<EditText>(R.id.tmgsSearchEdit).setText(phrase)
    activity.findViewById<View>(R.id.tmgsSearchActionBtn).performClick()
    // The fixed 2.5 s idle gives the search request time to be answered before the caller checks
    // the screen.
    AppHost.idle(2500)
}

@RunWith(RobolectricTestRunner::class)
class TmgsSearchTest {
    @Test
    fun `a query lists the stand-in's matching articles, a date filter narrows them, a hit meets the purchase and login checks`() {
        val epaper = startInGermany()
        tab(epaper, "Suche")
        // An empty phrase must not send a query and must keep the hint.
        search(epaper, "")
        assertNull(TmgsManager.get().lastSearchQuery)
        assertNotNull(AppHost.find(epaper, "Suchen Sie in allen Ausgaben."))

        search(epaper, "Radwege")
        AppHost.waitFor { AppHost.find(epaper, "Neue Radwege für Stadt") != null }
        assertNotNull(AppHost.find(epaper, "Neue Radwege für Stadt"))
        search(epaper, "Zeppelin")
        AppHost.waitFor { AppHost.find(epaper, "Keine Treffer") != null }
        assertNotNull(AppHost.find(epaper, "Keine Treffer"))

        search(epaper, "Radwege")
        AppHost.click(epaper, "Zeitraum")
        // Limited to yesterday, the same phrase must find nothing.
        AppHost.click(epaper, "Gestern")
        AppHost.waitFor { AppHost.find(epaper, "Keine Treffer") != null }
        assertNotNull(AppHost.find(epaper, "Keine Treffer"))
        AppHost.click(epaper, "Zeitraum")
        // Widening the period to all dates brings the hit back.
        AppHost.click(epaper, "Alle")
        AppHost.waitFor { AppHost.find(epaper, "Neue Radwege für Stadt") != null }
        assertNotNull(AppHost.find(epaper, "Neue Radwege für Stadt"))

        AppHost.click(epaper, "Merken")
        // While signed out, Merken shows the sign-in gate.
        assertNotNull(AppHost.find(epaper, "Melden Sie sich an, um alle Inhalte zu nutzen."))
        AppHost.click(epaper, "Schließen")

        // tab() clicks the clickable ancestor of the headline and opens the hit.
        tab(epaper, "Neue Radwege für Stadt")
        // A signed-out reader opening the hit is offered a subscription.
        assertNotNull(AppHost.find(epaper, "Jetzt abonnieren"))
    }
}
