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
import org.robolectric.Shadows.shadowOf

/** Its own class: a test that starts the app from the first start needs a JVM of its own. */
@RunWith(RobolectricTestRunner::class)
class PdfPageByPageTest {
    @Test
    fun `an issue read page by page shows its first page when it arrives and a further page as paging asks for it`() {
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
        assertTrue(!source.isPpdPageReady(0))
        val pager = reader.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 3
        AppHost.idle()
        val page = reader.currRawPageIdx[0]
        val asked = shadowOf(reader.application).allStartedServices.mapNotNull { it.getIntArrayExtra("ppdPages") }
        assertTrue(asked.any { page in it })
        PdfHost.ppd { source.isPpdPageReady(0) && source.isPpdPageReady(page) }
        assertTrue(source.getPageText(0).contains("Rundschau Süd"))
        assertTrue(source.getPageText(page).isNotBlank())
    }
}
