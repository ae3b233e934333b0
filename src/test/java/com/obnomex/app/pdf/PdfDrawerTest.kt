/*
 * A Robolectric test checks that the reader's opened drawer shows a close entry and three section
 * headings in order. It then checks that typing into its search field lists one hit for a word of
 * the issue and shows the empty message for a word the issue lacks.
 */
package com.obnomex.app.pdf

import android.view.View
import android.widget.TextView
import com.obnomex.app.AppHost
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfDrawerTest {
    @Test
    fun `the reader's drawer lists the sections, and search finds a word of the issue and none for a word it lacks`() {
        val reader = PdfHost.openFreeIssue()
        AppHost.click(reader, "Menü")
        PdfHost.frames(reader)
        val drawer = reader.findViewById<View>(R.id.drawer_container)
        // texts walks only shown views in tree order and drops blank ones, so the drawer must show
        // exactly these four strings.
        assertEquals(listOf("Schließen", "LOKALES", "SPORT", "KULTUR"), PdfHost.texts(drawer))

        val input = drawer.findViewById<TextView>(R.id.search_input)
        // The lower-case phrase must still find the capitalised headline, and the hit count
        // repeats the phrase as typed.
        input.text = "radwege"
        AppHost.waitFor { PdfHost.texts(drawer).contains("1 Treffer für „radwege“") }
        assertTrue(PdfHost.texts(drawer).containsAll(listOf("1 Treffer für „radwege“", "Neue Radwege für Nord")))
        input.text = "Zeppelin"
        AppHost.waitFor { AppHost.find(reader, "Keine Treffer") != null }
        assertNotNull(AppHost.find(reader, "Keine Treffer"))
        // The earlier hit must be gone from the whole activity, not only from the count line.
        assertNull(AppHost.find(reader, "Neue Radwege für Nord"))
    }
}
