/*
 * Tests the PDF article view's menus on the free issue. The font size is raised until the larger
 * button turns disabled, and a bookmark tap must stay inactive without a subscription. The speech
 * options must add the current article's audio to the playlist by posting an event, which the test
 * catches. The next article in the pager has no audio, so its speech button must show the
 * not-available message.
 */
package com.obnomex.app.pdf

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.app.AppHost
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfArticleMenuTest {
    @Test
    fun `the article's context menu sets the font size, a bookmark without a subscription is not set, speech hands the article's audio to the playlist and is not offered without audio`() {
        val article = PdfArticleTest.openArticle() as FragmentActivity
        article.findViewById<View>(R.id.context_menu_button).performClick()
        AppHost.idle()
        val larger = AppHost.find(article, "A+")!!
        // The loop stops when A+ turns disabled or after ten taps. A button that never disables
        // therefore ends the loop, and the assertion below fails.
        var clicks = 0
        while (larger.isEnabled && clicks++ < 10) {
            larger.performClick()
            AppHost.idle(300)
        }
        assertFalse(larger.isEnabled)
        assertTrue(AppHost.find(article, "A-")!!.isEnabled)

        // the free issue's reader has no subscription: the bookmark only waits for a sign-in
        article.findViewById<View>(R.id.bookmark_button).performClick()
        AppHost.idle()
        assertFalse(article.findViewById<View>(R.id.bookmark_button).isActivated)

        // the article's audio: the speech options hand it to the player's playlist
        var toggled: Any? = null
        // The listener stores whatever data is posted under the playlist toggle event, so the item
        // can be checked after the tap.
        val keep = EventListener { _, data -> toggled = data; true }
        EventPoster.register("evNPGToggleItemInPlaylist", keep)
        article.findViewById<View>(R.id.tts_button).performClick()
        AppHost.idle()
        AppHost.click(article, "Zur Playlist hinzufügen")
        // The cast fails if nothing was posted. The posted item must be the current article's
        // audio, matched by its title.
        assertEquals("Neue Radwege für Nord", (toggled as AudioContentItem).title)

        // the next article has no audio: the speech options are not offered
        val pager = article.findViewById<ViewPager>(R.id.view_pager)
        // Moving the pager one page on selects the next article, which has no audio.
        pager.currentItem = pager.currentItem + 1
        AppHost.idle()
        article.findViewById<View>(R.id.tts_button).performClick()
        AppHost.idle()
        assertNotNull(AppHost.find(article, "Vorlesen nicht verfügbar"))
    }
}
