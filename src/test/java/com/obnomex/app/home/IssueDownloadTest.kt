/*
 * Takes yesterday's Nord issue free from its buy dialog, waits for the download and checks its
 * access and pdf file. Tapping the issue again starts the pdf reader. ObsoleteIssueCleaner is then
 * asked for obsolete issues now and twenty days ahead, with fourteen days kept. Finally the
 * archive lists the issue, and delete mode's remove-all empties its folder and shows the
 * empty-archive text.
 */
package com.obnomex.app.home

import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost.await
import com.obnomex.app.home.HomeHost.choose
import com.obnomex.app.home.HomeHost.day
import com.obnomex.app.home.HomeHost.tap
import com.obnomex.app.home.HomeHost.tapId
import com.obnomex.app.actions.ObsoleteIssueCleaner
import com.obnomex.p4p.core.App
import com.obnomex.pdf.PdfSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IssueDownloadTest {
    @Test
    fun `a free issue is downloaded and opened, the archive lists it and delete mode removes it`() {
        val home = AppHost.firstStart()
        choose(home, "Nord", day(1))
        // The issue is chosen by group 11, pdf type and its release date read as a Berlin calendar
        // day, so it matches the day chosen on the home.
        val issue = App.get().currentAppContext.pageConfig.allDocuments.first { it.groupId == 11 && it.type == "pdf" &&
            it.releaseDate.toInstant().atZone(java.time.ZoneId.of("Europe/Berlin")).toLocalDate() == day(1) }
        // the locked issue's buy dialog offers it free; taking that option downloads it
        tapId(home, "issue_button")
        HomeHost.takeFree(home, "Rundschau Nord", day(1))
        await(20000, "download") { issue.isDownloaded }
        assertTrue(App.get().accessManager.hasDocAccess(issue))
        tapId(home, "close_button")
        tapId(home, "issue_button")
        assertTrue(java.io.File(issue.download.directory, "${issue.id}.pdf").isFile)
        val reader = shadowOf(home).nextStartedActivity
        assertEquals(PdfSettings.instance.readerActivity.name, reader.component!!.className)

        // past the fourteen days the cleaner keeps, the issue counts as obsolete
        val cleaner = App.get().obsoleteIssuesPolicy as ObsoleteIssueCleaner
        assertFalse(issue in cleaner.getObsoleteIssuesList(java.util.Date(), 14))
        // 20 * 86400000 ms is twenty days ahead. The issue dates from one day ago, so it is 21
        // days old then, past the 14 kept, while today it is one day old.
        assertTrue(issue in cleaner.getObsoleteIssuesList(java.util.Date(System.currentTimeMillis() + 20 * 86400000L), 14))

        tapId(home, "fragment_archive")
        AppHost.waitFor { AppHost.find(home, "Ausgabe vom " + HomeHost.shown(day(1))) != null }
        assertNotNull(AppHost.find(home, "Ausgabe vom " + HomeHost.shown(day(1))))
        tapId(home, "delete_mode_button")
        tap(home, "Alle entfernen")
        tap(home, "Entfernen")
        await(5000, "removal") { !issue.download.directory.exists() }
        assertFalse(issue.isDownloaded)
        AppHost.waitFor { AppHost.find(home, "Keine heruntergeladenen Ausgaben") != null }
        assertNotNull(AppHost.find(home, "Keine heruntergeladenen Ausgaben"))
    }
}
