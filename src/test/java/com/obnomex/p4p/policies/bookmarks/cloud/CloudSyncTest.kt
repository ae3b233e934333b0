/*
 * Checks bookmark sync between the app, run under Robolectric, and the cloud key-value store at
 * localhost:8089 in three rounds: a bookmark set locally must reach the store for the app id, an
 * entry posted to the store must come back locally, and after sign-in a new bookmark must reach
 * the store queried with ssoId P-1001. Each round calls syncNow and then waits for the other side
 * to show the change.
 */
package com.obnomex.p4p.policies.bookmarks.cloud

import app.cloud.CloudManager
import com.obnomex.app.AppHost
import com.obnomex.app.signIn
import com.obnomex.app.tmgs.startInGermany
import com.obnomex.app.tmgs.tab
import com.obnomex.p4p.core.App
import com.obnomex.util.HttpUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @Test
    fun `a bookmark reaches the stand-in's cloud store, one stored there comes back after a sync, and a signed-in user's go to the user`() {
        val epaper = startInGermany()
        AppHost.waitFor { CloudManager.isReady() }
        assertTrue(CloudManager.isReady())
        val bookmarks = BookmarkCloudManager.get()
        val appId = App.get().appIdManager.userId.appId
        // The arguments 20803110, 11 and "a1" show up in the store's body as the key
        // av_20803110_11_a1, which the waits and asserts below look for.
        bookmarks.setAvBookmark(20803110, 11, "a1")
        CloudManager.getInstance().syncNow()
        AppHost.waitFor { HttpUtils.fetch("http://localhost:8089/cloud/kvstore?appId=$appId").body.contains("av_20803110_11_a1") }
        val stored = HttpUtils.fetch("http://localhost:8089/cloud/kvstore?appId=$appId").body
        assertTrue(stored.contains("av_20803110_11_a1"))

        // Checked absent first, so a2 can only come from the entry posted to the store next.
        assertFalse(bookmarks.hasAvBookmark(20803110, 11, "a2"))
        HttpUtils.post("http://localhost:8089/cloud/kvstore", mapOf("appId" to appId, "data" to """[{"av_20803110_11_a2":"1"}]"""))
        CloudManager.getInstance().syncNow()
        AppHost.waitFor { bookmarks.hasAvBookmark(20803110, 11, "a2") }
        assertTrue(bookmarks.hasAvBookmark(20803110, 11, "a2"))

        tab(epaper, "Merkliste")
        AppHost.signIn(epaper)
        bookmarks.setAvBookmark(20803110, 11, "a3")
        CloudManager.getInstance().syncNow()
        AppHost.waitFor { HttpUtils.fetch("http://localhost:8089/cloud/kvstore?appId=$appId&ssoId=P-1001").body.contains("av_20803110_11_a3") }
        assertTrue(HttpUtils.fetch("http://localhost:8089/cloud/kvstore?appId=$appId&ssoId=P-1001").body.contains("av_20803110_11_a3"))
    }
}
