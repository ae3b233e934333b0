package com.obnomex.app.pdf

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.obnomex.app.AppHost
import net.netzindianer.lr.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfArticleMenuTest {
    @Test
    fun `the article's context menu sets the font size, a bookmark without a subscription is not set, speech needs audio`() {
        val article = PdfArticleTest.openArticle() as FragmentActivity
        article.findViewById<View>(R.id.context_menu_button).performClick()
        AppHost.idle()
        val larger = AppHost.find(article, "A+")!!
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

        // no audio of the article: the speech options are not offered
        article.findViewById<View>(R.id.tts_button).performClick()
        AppHost.idle()
        assertNotNull(AppHost.find(article, "Vorlesen nicht verfügbar"))
    }
}
