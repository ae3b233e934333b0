/*
 * Exercises an online article's failure and menu paths through the OnlineSection helpers. An
 * unknown article must yield no current article, and a host lookup error reported to the web view
 * client must switch the web view to the bundled connection error page. On a second article, the
 * font menu must make the text larger, Teilen must start a chooser, and Merken while signed out
 * must navigate to the not-logged-in screen.
 */
package com.obnomex.app.online

import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.navigation.findNavController
import com.obnomex.app.AppHost
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnlineArticleMenuTest : OnlineSection() {

    @Test
    fun `a missing article gives none and a failed load the error page, the menu keeps the font size, share offers the page, bookmarking asks to sign in`() {
        openOnline()
        var article = openArticle("https://localhost/lokales-999.html")
        assertNull(article.viewModel.currentArticle.value)
        val web = webView(article)
        // The error is built by hand and passed to the client as the web engine would, since
        // Robolectric's WebView never fails a load.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        client(web).onReceivedError(web, request("https://localhost/lokales-999.html"), error)
        assertEquals("file:///android_asset/connection_error.html", shadowOf(web).lastLoadedUrl)
        // Going back leaves the failed article, so openArticle finds the tab page as the current
        // fragment again.
        activity.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()

        article = openArticle("https://localhost/sport-4713.html")
        AppHost.click(activity, "Aa")
        AppHost.click(activity, "A+")
        // After one step up, a step down must be possible.
        assertEquals(true, article.viewModel.canDecreaseFontSize.value)
        AppHost.click(activity, "Schließen")

        AppHost.click(activity, "Teilen")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        AppHost.click(activity, "Merken")
        assertEquals(R.id.fragment_not_logged_in, activity.findNavController(R.id.main_nav_host_fragment).currentDestination!!.id)
    }
}
