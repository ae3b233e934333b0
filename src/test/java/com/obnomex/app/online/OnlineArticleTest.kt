package com.obnomex.app.online

import com.obnomex.app.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineArticleTest : OnlineSection() {

    @Test
    fun `an article opens from a tab's link with its read-aloud content, is kept, and opens again with the server stopped`() {
        openOnline()
        var article = openArticle("https://localhost/lokales-4711.html")
        assertEquals("https://localhost/lokales-4711.html", article.viewModel.articleUrl.value)
        assertEquals("Neue Brücke über den Mühlbach", article.viewModel.currentArticle.value!!.title)
        assertEquals("Stadtrat", article.viewModel.currentArticle.value!!.subSections.single())
        // the media browser service loads the article's read-aloud content
        val end = System.currentTimeMillis() + 15000
        while (article.viewModel.currentAudioItem.value == null && System.currentTimeMillis() < end) AppHost.idle(250)
        assertEquals("Neue Brücke über den Mühlbach", article.viewModel.currentAudioItem.value?.title)

        activity.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        AppHost.stopServer()
        article = openArticle("https://localhost/lokales-4711.html")
        assertEquals("Der Stadtrat gibt grünes Licht", article.viewModel.currentArticle.value!!.subtitle)
    }
}
