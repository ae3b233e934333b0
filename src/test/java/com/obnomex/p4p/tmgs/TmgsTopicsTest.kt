package com.obnomex.p4p.tmgs

import com.obnomex.app.AppHost
import com.obnomex.app.tmgs.startInGermany
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The topic monitor as the started app holds it (its screens are off in this app: the callback's
 * isThemenMonitorActive is false), on the stand-in's topics; and the search bookmarks, whose star
 * on a hit needs a signed-in reader (see TmgsSearchTest).
 */
@RunWith(RobolectricTestRunner::class)
class TmgsTopicsTest {
    @Test
    fun `a topic is saved, listed with its new articles, opened and deleted, a hit kept as a search bookmark is listed`() {
        startInGermany()
        val tm = TmgsManager.get()
        tm.setTopicForPhrase("Radwege")
        AppHost.waitFor { tm.topicFolders.isNotEmpty() }
        tm.setTopicForPhrase("Radwege")
        AppHost.idle(2500)
        assertEquals(listOf("Radwege"), tm.topicFolders.map { it.title })
        val topic = tm.getTopicFolderByPhrase("radwege")

        tm.refreshTopicMonitorNewHitsIndicator()
        AppHost.waitFor { tm.tmNewHitsCount > 0 }
        val count = tm.tmNewHitsCount
        assertTrue(count > 0)

        tm.getTopicMonitor(null, tm.topicFolders).loadFromServerAndCache(TmgsManager.CACHE_TM_GET)
        AppHost.waitFor { tm.lastTmQuery?.reponse?.matchedItems?.size == count }
        assertEquals(count, tm.lastTmQuery.reponse.matchedItems.size)

        tm.unsetTopicByGsId(topic.topicId)
        AppHost.waitFor { tm.getTopicFolderByPhrase("Radwege") == null }
        assertNull(tm.getTopicFolderByPhrase("Radwege"))

        val query = tm.search("Theater", TMGSFilter.Builder().build())
        query.loadNextSubset()
        AppHost.waitFor { query.reponse?.matchedItems?.isNotEmpty() == true }
        val hit = query.reponse.matchedItems.first().article
        tm.addBookmark(hit)
        AppHost.waitFor { tm.lastBookmarksQuery?.reponse?.matchedItems?.map { it.article.id } == listOf(hit.id) }
        assertEquals(listOf(hit.id), tm.lastBookmarksQuery.reponse.matchedItems.map { it.article.id })
    }
}
