/*
 * Opens an online article from a tab link and checks its URL, title and subsection. It then waits
 * for the media browser service to provide the read-aloud item, and plays it through the speech
 * options dialog. Finally, it stops the local server and reopens the article, so the subtitle must
 * come from what the first load kept.
 */
package com.obnomex.app.online

import android.view.View
import androidx.fragment.app.DialogFragment
import com.obnomex.app.AppHost
import com.obnomex.audio.media.BaseMediaBrowserService
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineArticleTest : OnlineSection() {

    @Test
    fun `an article opens from a tab's link with its read-aloud content, which plays, is kept, and opens again with the server stopped`() {
        openOnline()
        var article = openArticle("https://localhost/lokales-4711.html")
        assertEquals("https://localhost/lokales-4711.html", article.viewModel.articleUrl.value)
        assertEquals("Neue Brücke über den Mühlbach", article.viewModel.currentArticle.value!!.title)
        assertEquals("Stadtrat", article.viewModel.currentArticle.value!!.subSections.single())
        // the media browser service loads the article's read-aloud content
        val end = System.currentTimeMillis() + 15000
        while (article.viewModel.currentAudioItem.value == null && System.currentTimeMillis() < end) AppHost.idle(250)
        assertEquals("Neue Brücke über den Mühlbach", article.viewModel.currentAudioItem.value?.title)
        // "Vorlesen", then "Abspielen": the player plays it
        article.requireView().findViewById<View>(R.id.tts_button).performClick()
        AppHost.idle()
        (article.childFragmentManager.findFragmentByTag("TTSOptionsDialogFragment") as DialogFragment).requireView().findViewById<View>(R.id.play_button).performClick()
        AppHost.waitFor { BaseMediaBrowserService.getPlayer()?.currentItem?.title == "Neue Brücke über den Mühlbach" }
        assertEquals("Neue Brücke über den Mühlbach", BaseMediaBrowserService.getPlayer()?.currentItem?.title)

        activity.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        // With the server stopped, the reopened article can only show data kept from the first
        // load.
        AppHost.stopServer()
        article = openArticle("https://localhost/lokales-4711.html")
        assertEquals("Der Stadtrat gibt grünes Licht", article.viewModel.currentArticle.value!!.subtitle)
    }
}
