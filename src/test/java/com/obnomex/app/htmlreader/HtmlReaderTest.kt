/*
 * Checks two paths for HTML issues under Robolectric. First, the e-paper home view model must
 * report a paid HTML issue as not accessible, and selecting that issue must navigate to the buy
 * screen. Second, a free issue's zip, served by the local test server and unpacked into a
 * temporary folder, is handed to the HTML media repository, which must then expose the issue's
 * sections and articles. htmlIssue picks the issue, and Unpacked adapts the unpacked folder to the
 * Download interface that loadIssue takes.
 */
package com.obnomex.app.htmlreader

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import app.download.Download
import app.groups.Issue
import app.theme.util.ThemeUtils
import com.obnomex.app.AppHost
import com.obnomex.app.epaper.home.EpaperHomeViewModel
import com.obnomex.app.repository.HtmlMediaRepository
import com.obnomex.app.util.DownloadStatus
import com.obnomex.p4p.core.App
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlReaderTest {

    /**
     * Takes the first issue of type "html" in the group's issue order, and throws
     * NoSuchElementException if the group has none.
     */
    private fun htmlIssue(groupId: Int): Issue =
        App.get().currentAppContext.pageConfig.getGroup(groupId).issues.first { it.type == "html" }

    /** The issue's files as the stand-in serves them, unpacked into a folder. */
    private class Unpacked(private val issue: Issue, private val dir: File) : Download {
        /**
         * Unpacking runs in the constructor and blocks on the network stream, so the folder is
         * complete before the instance is passed to loadIssue.
         */
        init {
            val url = URL("http://localhost:${AppHost.PORT}/pdf/published/company/17/pdfplace/${issue.groupId}/files/${issue.id}/${issue.id}.zip")
            // use closes the zip stream, and the URL stream under it, even when writing an entry
            // fails.
            ZipInputStream(url.openStream()).use { zip ->
                generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach {
                    // Entry names may contain subfolders, so each file's parent folders are
                    // created first. zip.copyTo reads only to the end of the current entry.
                    File(dir, it.name).apply { parentFile.mkdirs() }.outputStream().use { out -> zip.copyTo(out) }
                }
            }
        }
        override fun getId() = issue.id
        override fun getIssue() = issue
        /**
         * The cache folder and the download folder are the same unpacked folder.
         */
        override fun getCacheDir() = dir
        override fun getDirectory() = dir
        override fun scaleProgress(progress: Int) = progress
        /**
         * listFiles returns only the top level of the folder, and !! throws if the folder cannot
         * be listed.
         */
        override fun getFiles(): Array<File> = dir.listFiles()!!
        /**
         * Size, status, progress and download start are fixed answers, and startDownload returns
         * false.
         */
        override fun getSize() = 0L
        override fun getStatus() = 0
        override fun isPreview() = false
        override fun startDownload() = false
    }

    @Test
    fun `a paid HTML issue is offered for sale, and the reader's repository reads the sections and articles of a served issue`() {
        val epaper = AppHost.firstStart() as FragmentActivity
        val home = ViewModelProvider(epaper)[EpaperHomeViewModel::class.java]
        val paid = htmlIssue(11)
        // An empty observer keeps the LiveData active, so its value gets set while waitFor polls
        // it.
        home.getEditionPages(paid).observe(epaper) {}
        AppHost.waitFor { home.getEditionPages(paid).value == DownloadStatus.NO_ACCESS }
        assertEquals(DownloadStatus.NO_ACCESS, home.getEditionPages(paid).value)
        // Selecting an issue the reader has no access to must lead to the buy destination of the
        // main nav host.
        home.selectEdition(paid)
        AppHost.waitFor { epaper.findNavController(R.id.main_nav_host_fragment).currentDestination!!.id == R.id.fragment_buy }
        assertEquals(R.id.fragment_buy, epaper.findNavController(R.id.main_nav_host_fragment).currentDestination!!.id)

        val free = htmlIssue(13)
        // runBlocking holds the test until loadIssue returns. The repository is given the default
        // and IO dispatchers.
        val repository = HtmlMediaRepository(ThemeUtils.createTikXml(), Dispatchers.Default, Dispatchers.IO)
        runBlocking { repository.loadIssue(free, Unpacked(free, Files.createTempDirectory("issue").toFile())) }
        // The section titles must come in the issue's order, with six articles read across all
        // sections.
        assertEquals(listOf("Lokales", "Sport", "Kultur"), repository.resortList.map { it.title })
        assertEquals(6, repository.articles.size)
        assertEquals("Neue Radwege für Stadt", repository.articles.first().headline)
        assertEquals("images/cover.jpg", repository.resortList.first().previewImagePath)
    }
}
