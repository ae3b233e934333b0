/*
 * Bookmarks an online article as a signed-in user and checks the bookmarks server, through the
 * app's Apollo remote data source, until the bookmark is stored. The test then removes it from the
 * bookmarks list and sends the removal once more as a direct GraphQL mutation. It extends
 * OnlineSection for openOnline, openArticle and activity. It runs in runBlocking because the data
 * source's calls suspend.
 */
package com.obnomex.app.bookmark.source

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.apollographql.apollo3.ApolloClient
import com.obnomex.app.AppHost
import com.obnomex.app.RemoveBookmarkMutation
import com.obnomex.app.config.AppConfig
import com.obnomex.app.online.OnlineSection
import com.obnomex.app.signIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineBookmarksTest : OnlineSection() {
    @Test
    fun `an online article bookmarked after signing in is listed, kept on cancel, removed, and removing it again meets the error path`() = runBlocking {
        openOnline()
        val title = openArticle("https://localhost/sport-4713.html").viewModel.currentArticle.value!!.title
        // The first tap comes while signed out. The bookmark whose storing is checked comes from
        // the second tap, after signIn.
        AppHost.click(activity, "Merken")
        AppHost.signIn(activity)
        AppHost.click(activity, "Merken")
        val remote = OnlineBookmarkRemoteDataSource(ApolloClient.builder().serverUrl(AppConfig.bookmarksServerUrl).build(), Dispatchers.Default, Dispatchers.IO)
        // The server is polled, because the test reads the stored state there and not in the app.
        AppHost.waitFor { runBlocking { remote.getAllBookmarks("P-1001", "E-Paper") }!!.any { it.articleId == 4713 } }
        val id = remote.getAllBookmarks("P-1001", "E-Paper")!!.single { it.articleId == 4713 }.id

        val list = AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lrapp://online/bookmarks")))
        AppHost.waitFor { AppHost.find(list, title) != null }
        assertNotNull(AppHost.find(list, title))
        fun rowButton() = list.findViewById<RecyclerView>(R.id.bookmarks_list).getChildAt(0).findViewById<View>(R.id.bookmark_button)
        rowButton().performClick()
        // Cancelling the removal keeps the bookmark, so the row's button stays activated.
        AppHost.click(list, "Abbrechen")
        assertTrue(rowButton().isActivated)
        rowButton().performClick()
        AppHost.click(list, "Entfernen")
        AppHost.waitFor { AppHost.find(list, title) == null }
        assertNull(AppHost.find(list, title))
        // The server also holds no bookmarks for this user afterwards.
        assertEquals(0, remote.getAllBookmarks("P-1001", "E-Paper")!!.size)

        // A fresh client sends the removal for the id that is already gone. The server answers
        // with errors and no deleted entry.
        val again = ApolloClient.builder().serverUrl(AppConfig.bookmarksServerUrl).build().mutation(RemoveBookmarkMutation(id)).execute()
        assertTrue(again.hasErrors())
        assertNull(again.data?.deleteBookmarkById)
    }
}
