/*
 * A Robolectric test long-presses a reader page to enter cut mode and saves the cut-out as a
 * bookmark from the cut bar. It then checks that the app's hidden cut mode overlay closes again. A
 * cloud sync follows, and the test polls the uploaded index.json on the local server until it
 * names cut_out and the bookmarks model holds a CloudBookmark. After relaunching and signing in
 * from the bookmarks tab, it polls the manager's last bookmarks answer until a page cut item
 * appears, and it checks that the local cloud bookmark is unchanged.
 */
package com.obnomex.app.pdf

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.cloud.CloudManager
import com.obnomex.app.AppHost
import com.obnomex.app.signIn
import com.obnomex.app.tmgs.tab
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark
import com.obnomex.p4p.tmgs.ListItem
import com.obnomex.p4p.tmgs.TmgsManager
import com.obnomex.pdf.engine.PdfPageFragment
import com.obnomex.util.HashUtils
import com.obnomex.util.HttpUtils
import java.util.concurrent.TimeUnit
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PdfBookmarkTest {
    @Test
    fun `a page cut out as a bookmark from the cut bar reaches the cloud store and the bookmarks list`() {
        val reader = PdfHost.openFreeIssue()
        // The bookmark checked later must carry raw page number 2.
        reader.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        AppHost.idle()
        // The cast fails the test if the pager's current fragment is not a PDF page.
        val page = (reader.adapter.currentFragment as PdfPageFragment).pdfView
        // The frames give the page view its size, and the touch points below are computed from it.
        PdfHost.frames(reader)
        // a long press starts cut mode
        val t = SystemClock.uptimeMillis()
        // The finger goes down at the page centre, and the main looper then advances one second
        // while it is held, so the long-press timeout passes before the matching up event at t +
        // 1000.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.width / 2f, page.height / 2f, 0))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, page.width / 2f, page.height / 2f, 0))
        // A visible cut mode overlay is the proof that the long press started cut mode.
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.pdfReaderCutModeOverlay).visibility)
        AppHost.click(reader, "Lesezeichen")
        AppHost.waitFor { AppHost.find(reader, "Lesezeichen gesetzt") != null }
        assertNotNull(AppHost.find(reader, "Lesezeichen gesetzt"))
        // After the bookmark is saved, the overlay must be gone again.
        assertEquals(View.GONE, reader.findViewById<View>(R.id.pdfReaderCutModeOverlay).visibility)

        // the next sync uploads the cut-out; the bookmarks list is built again from the cloud
        CloudManager.getInstance().syncNow()
        // The user's app id, followed by the cache password and hashed, names the cloud folder
        // whose index the test reads.
        val user = App.get().appIdManager.userId.appId
        val indexUrl = "http://localhost:8089/cloud/files/${HashUtils.hash(user + App.get().appConfig.cachePassword)}/index.json"
        // The wait ends only when both are true: the index shows the upload, and the bookmarks
        // model has been rebuilt with a cloud entry.
        AppHost.waitFor { HttpUtils.fetch(indexUrl).body.contains("cut_out") && App.get().bookmarksManager.bookmarksModel.bookmarks.any { it is CloudBookmark } }
        val index = HttpUtils.fetch(indexUrl).body
        assertTrue(index, index.contains("cut_out"))
        val issue = PdfHost.freeIssue()
        // Renders each cloud bookmark from its own JSON as "type pdfId rawPageNo", which makes the
        // list easy to compare; a missing key throws.
        fun marks() = App.get().bookmarksManager.bookmarksModel.bookmarks.filterIsInstance<CloudBookmark>()
            .map { it.toJSON().run { "${getString("cbType")} ${getInt("cbPdfId")} ${getInt("cbRawPageNo")}" } }
        // Exactly one cloud bookmark must exist: a cut-out of the free issue on raw page 2.
        assertEquals(listOf("cut_out ${issue.id} 2"), marks())

        // after the sign-in the cut-out stays the reader's, and the bookmarks answer lists it as a cut-out
        val epaper = AppHost.launch(AppHost.launcher())
        tab(epaper, "Merkliste")
        AppHost.signIn(epaper)
        // If there is no query yet or no response, the list is empty; reponse is the field's own
        // name.
        fun listed() = TmgsManager.get().lastBookmarksQuery?.reponse?.items.orEmpty().map { it.type }
        val end = System.currentTimeMillis() + 15000
        // Polls for up to 15 seconds in steps of 250 ms; timing out does not fail by itself, the
        // assertions below decide.
        while (ListItem.ItemType.PAGE_CUT_BOOKMARK !in listed() && System.currentTimeMillis() < end) AppHost.idle(250)
        assertEquals(listOf("cut_out ${issue.id} 2"), marks())
        // Once date separators are dropped, the answer must hold exactly one entry, a page cut
        // bookmark.
        assertEquals(listOf(ListItem.ItemType.PAGE_CUT_BOOKMARK), listed().filter { it != ListItem.ItemType.DATE_SEPARATOR })
    }
}
