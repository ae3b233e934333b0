/*
 * A Robolectric test opens an article view from a hit of the PDF reader's drawer search, turns the
 * article pager forward and back, shares the article and then returns to the reader with back. The
 * companion's openArticle runs the steps in a fixed order: open the menu, run frames so the drawer
 * is laid out, type the phrase, wait for the headline and click its row. The share step takes the
 * link out of the chooser's wrapped intent and fetches it over HTTP from the local server.
 */
package com.obnomex.app.pdf

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.obnomex.app.AppHost
import com.obnomex.app.epaper.reader.pdfarticle.ui.NPGPdfArticleViewActivity
import com.obnomex.app.epaper.reader.pdfreader.ui.NPGPdfReaderActivity
import java.net.URL
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfArticleTest {
    @Test
    fun `an article opened from the reader's drawer moves to the next and previous article and shares the stand-in's link`() {
        // The default reader argument is evaluated on each call, so this first starts the app and
        // opens a freshly downloaded free issue.
        val article = PdfArticleTest.openArticle()
        assertTrue(article is NPGPdfArticleViewActivity)
        val title = article.findViewById<TextView>(R.id.txt_article_title)
        val pager = article.findViewById<ViewPager>(R.id.view_pager)
        assertEquals("Lokales", title.text.toString())
        // Moving two items forward from the opened article must show a different section title,
        // and moving two back must restore it.
        pager.currentItem = pager.currentItem + 2
        // The title is read only after idling, so the pager's page-change handling has run before
        // the check.
        AppHost.idle()
        assertEquals("Sport", title.text.toString())
        pager.currentItem = pager.currentItem - 2
        AppHost.idle()
        assertEquals("Lokales", title.text.toString())

        article.findViewById<View>(R.id.share_button).performClick()
        // The chooser is not recorded at once after the click, so the test polls until the
        // activity shadow holds a started intent.
        AppHost.waitFor { shadowOf(article).peekNextStartedActivity() != null }
        val chooser = shadowOf(article).nextStartedActivity
        // The chooser carries the actual send intent in EXTRA_INTENT, and the shared text is read
        // from that inner intent; each !! fails the test if a part is missing.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Takes the first link on the local server whose path after /a/ is hex digits; if none is
        // found, find returns null and !! fails the test.
        val link = Regex("http://localhost:8089/a/[0-9a-f]+").find(text)!!.value
        // the link leads to the article: its region and id
        val issue = PdfHost.freeIssue()
        // readText makes a real GET on the link, and the server's answer must equal the issue's
        // group id, a slash, and the issue id followed by 11.
        assertEquals("${issue.groupId}/${issue.id}11", URL(link).readText())

        // back returns to the reader
        assertTrue(AppHost.back() is NPGPdfReaderActivity)
    }

    companion object {
        /** The article found by the reader's drawer search, opened from its hit. */
        fun openArticle(phrase: String = "Radwege", headline: String = "Neue Radwege für Nord", reader: Activity = PdfHost.openFreeIssue()): Activity {
            // The drawer is opened through the view that shows the text Menü.
            AppHost.click(reader, "Menü")
            // Without these frames the drawer's opening animation would not run, and its search
            // field and rows would not be laid out.
            PdfHost.frames(reader)
            // Only the input's text is set and no button is pressed, so the search has to start
            // from the text change.
            reader.findViewById<View>(R.id.drawer_container).findViewById<TextView>(R.id.search_input).text = phrase
            // The row is clicked only once the headline is on screen as a hit.
            AppHost.waitFor { AppHost.find(reader, headline) != null }
            PdfHost.clickRow(reader, headline)
            // Returns the activity that the click started from the reader.
            return AppHost.follow(reader)
        }
    }
}
