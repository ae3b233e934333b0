package com.obnomex.app.pdf

import androidx.viewpager.widget.ViewPager
import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost
import com.obnomex.pdf.PdfReaderActivity
import com.obnomex.pdf.engine.PpdPageSource
import net.netzindianer.lr.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Its own class: a test that starts the app from the first start needs a JVM of its own. */
@RunWith(RobolectricTestRunner::class)
class PdfPageByPageTest {
    @Test
    fun `an issue read page by page gets its first page and a further page paged to from the platform`() {
        // the free issue of the south taken in the home and opened from there
        val home = AppHost.firstStart()
        HomeHost.choose(home, "Süd", HomeHost.day(2))
        val issue = PdfHost.freeIssue { it.hasPpd }
        HomeHost.tapId(home, "issue_button")
        HomeHost.takeFree(home, "Rundschau Süd", HomeHost.day(2))
        HomeHost.await(20000, "download") { issue.isDownloaded }
        HomeHost.tapId(home, "close_button")
        HomeHost.tapId(home, "issue_button")
        HomeHost.settle()
        val reader = AppHost.follow(home) as PdfReaderActivity
        val source = PdfReaderActivity.getPdfLib() as PpdPageSource
        val pager = reader.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 3
        AppHost.idle()
        val page = reader.currRawPageIdx[0]
        AppHost.waitFor(20000) { source.isPpdPageReady(0) && source.isPpdPageReady(page) }
        assertTrue(source.isPpdPageReady(0) && source.isPpdPageReady(page))
        assertTrue(source.getPageText(0).contains("Rundschau Süd"))
        assertTrue(source.getPageText(page).isNotBlank())
    }
}
