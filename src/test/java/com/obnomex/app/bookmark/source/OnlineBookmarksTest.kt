package com.obnomex.app.bookmark.source

import com.apollographql.apollo3.ApolloClient
import com.obnomex.app.CreateBookmarkMutation
import com.obnomex.app.RemoveBookmarkMutation
import com.obnomex.app.config.AppConfig
import com.obnomex.app.tmgs.startInGermany
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The online bookmarks' GraphQL operations on the stand-in, with the client the app builds; the
 * screens and the repository work only for a signed-in reader (see BookmarksGateTest).
 */
@RunWith(RobolectricTestRunner::class)
class OnlineBookmarksTest {
    @Test
    fun `an online bookmark is added, listed and removed, and removing it again meets the error path`() = runBlocking {
        startInGermany()
        val client = ApolloClient.builder().serverUrl(AppConfig.bookmarksServerUrl).build()
        val remote = OnlineBookmarkRemoteDataSource(client, Dispatchers.Default, Dispatchers.IO)
        val created = client.mutation(CreateBookmarkMutation("p1", "lr", 7, "Neue Radwege", "Der Stadtrat", "Stadt", "https://localhost/a/7", Date())).execute()
        val id = created.data!!.createBookmark!!.bookmark!!.id
        assertEquals(listOf(7), remote.getAllBookmarks("p1", "lr")!!.map { it.articleId })
        assertEquals(emptyList<Int>(), remote.getAllBookmarks("p2", "lr")!!.map { it.articleId })

        val removed = client.mutation(RemoveBookmarkMutation(id)).execute()
        assertEquals(id.toString(), removed.data!!.deleteBookmarkById!!.deletedBookmarkId)
        assertEquals(0, remote.getAllBookmarks("p1", "lr")!!.size)
        val again = client.mutation(RemoveBookmarkMutation(id)).execute()
        assertTrue(again.hasErrors())
        assertNull(again.data?.deleteBookmarkById)
    }
}
