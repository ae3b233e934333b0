/*
 * Follows one bookmark from start to finish. It is set in the PDF article view before signing in,
 * must turn active once signIn completes, and must then be the only article bookmark in the
 * e-paper list, with the free issue's id followed by -2-1. Its row opens the article, where the
 * button clears the bookmark and sets it again. A confirmed delete in the list then empties it.
 * The list's content is read from TmgsManager's last bookmarks query and from the app's bookmarks
 * model.
 */
package com.obnomex.app.main.bookmarks

import android.view.View
import android.widget.TextView
import com.obnomex.app.AppHost
import com.obnomex.app.epaper.reader.pdfarticle.ui.NPGPdfArticleViewActivity
import com.obnomex.app.pdf.PdfArticleTest
import com.obnomex.app.pdf.PdfHost
import com.obnomex.app.signIn
import com.obnomex.app.tmgs.tab
import com.obnomex.p4p.core.App
import com.obnomex.p4p.tmgs.TmgsManager
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpaperBookmarksTest {
    @Test
    fun `a bookmark set in the reader waits for the sign-in, shows in the e-paper list, opens its article, toggles off and on there and is removed from the list`() {
        val article = PdfArticleTest.openArticle("Derby", "Heimsieg im Derby")
        // Tapped before sign-in, the bookmark is not set yet. The button only turns active after
        // signIn.
        article.findViewById<View>(R.id.bookmark_button).performClick()
        AppHost.idle()
        AppHost.signIn(article)
        AppHost.waitFor { article.findViewById<View>(R.id.bookmark_button).isActivated }
        assertTrue(article.findViewById<View>(R.id.bookmark_button).isActivated)

        var epaper = AppHost.launch(AppHost.launcher())
        tab(epaper, "Merkliste")
        // An early answer may hold no article items, so the wait looks for at least one item with
        // an article.
        AppHost.waitFor { TmgsManager.get().lastBookmarksQuery?.reponse?.items?.any { it.article != null } == true }
        val issue = PdfHost.freeIssue()
        // Items without an article are dropped before the ids are compared.
        val items = TmgsManager.get().lastBookmarksQuery.reponse.items.filter { it.article != null }
        assertEquals(listOf("${issue.id}-2-1"), items.map { it.article.id })

        // the row opens the bookmarked article in the PDF article view
        tab(epaper, "Heimsieg im Derby")
        val opened = AppHost.follow(epaper)
        assertTrue(opened is NPGPdfArticleViewActivity)
        assertEquals("Sport", opened.findViewById<TextView>(R.id.txt_article_title).text.toString())
        val bookmark = opened.findViewById<View>(R.id.bookmark_button)
        assertTrue(bookmark.isActivated)
        bookmark.performClick()
        // The wait needs both the button and the bookmarks model to be cleared, so the size check
        // that follows reads a settled model.
        AppHost.waitFor { !bookmark.isActivated && App.get().bookmarksManager.bookmarksModel.bookmarks.isEmpty() }
        assertFalse(bookmark.isActivated)
        assertEquals(0, App.get().bookmarksManager.bookmarksModel.bookmarks.size)
        // A second tap sets the bookmark again, so the list below has a row to delete.
        bookmark.performClick()
        AppHost.waitFor { bookmark.isActivated }
        assertTrue(bookmark.isActivated)

        // the row's delete, confirmed, removes it
        epaper = AppHost.launch(AppHost.launcher())
        tab(epaper, "Merkliste")
        // The delete view appears only after the list has loaded, and ?. keeps the wait going
        // while it is absent.
        AppHost.waitFor { epaper.findViewById<View>(R.id.p4p_tmgs_delete_view)?.isShown == true }
        epaper.findViewById<View>(R.id.p4p_tmgs_delete_view).performClick()
        // Deleting asks for confirmation, and Entfernen confirms it.
        AppHost.click(epaper, "Entfernen")
        AppHost.waitFor { AppHost.find(epaper, "Sie haben noch keine Lesezeichen.") != null }
        assertEquals(0, App.get().bookmarksManager.bookmarksModel.bookmarks.size)
        assertNull(AppHost.find(epaper, "Heimsieg im Derby"))
        assertNotNull(AppHost.find(epaper, "Sie haben noch keine Lesezeichen."))
    }
}
