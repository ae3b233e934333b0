package com.obnomex.app.main.bookmarks

import android.view.View
import com.obnomex.app.AppHost
import com.obnomex.app.pdf.PdfArticleTest
import com.obnomex.app.pdf.PdfHost
import com.obnomex.app.signIn
import com.obnomex.app.tmgs.tab
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.p4p.tmgs.TmgsManager
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpaperBookmarksTest {
    @Test
    fun `a bookmark set in the reader waits for the sign-in, the e-paper list finds its article and removes it`() {
        val article = PdfArticleTest.openArticle()
        val bookmark = article.findViewById<View>(R.id.bookmark_button)
        bookmark.performClick()
        AppHost.idle()
        AppHost.signIn(article)
        assertTrue(bookmark.isActivated)

        val epaper = AppHost.launch(AppHost.launcher())
        tab(epaper, "Merkliste")
        AppHost.idle(3000)
        val issue = PdfHost.freeIssue()
        val items = TmgsManager.get().lastBookmarksQuery.reponse.items.filter { it.article != null }
        assertEquals(listOf("${issue.id}-1-1"), items.map { it.article.id })

        // the list's remove, as its row's confirmed delete tells it
        EventPoster.post("EV_TMGS_ITEM", items.single())
        AppHost.idle(2000)
        assertEquals(0, App.get().bookmarkSync.bookmarksModel.bookmarks.size)
    }
}
