/*
 * Runs the zip download path three ways on one started app. An evIssueDirUpdate listener collects
 * each DownloadStatus posted, under a lock since events may arrive off the test thread. A download
 * of the first pdf issue must unpack its pdf, delete the pack file and have been reported queued.
 * One whose entry points at a missing file must be reported failed, give only negative states to
 * its task listener and leave no pdf. Last, with storage removed, a new launch shows that the app
 * cannot be used.
 */
package com.obnomex.app.download

import android.os.Environment
import app.appid.callback.DownloadManager
import app.appid.callback.DownloadTask
import app.appid.callback.ResultCallback
import app.appid.callback.ZipDownloadTask
import app.download.DownloadStatus
import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost.await
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ZipDownloadTest {
    @Test
    fun `a listed zip is fetched and unpacked into its folder, a missing one reports its error, no storage stops the app`() {
        AppHost.firstStart()
        val issue = App.get().currentAppContext.pageConfig.allDocuments.first { it.type == "pdf" }
        val events = mutableListOf<DownloadStatus>()
        // Data that is not a DownloadStatus is skipped; the listener returns true for every event.
        val listener = EventListener { _, data -> (data as? DownloadStatus)?.let { synchronized(events) { events.add(it) } }; true }
        EventPoster.register("evIssueDirUpdate", listener)

        val good = DownloadManager.getInstance().obtainDownload("1", issue.entryName, "1", issue.fileSize)
        assertTrue(good.startDownload())
        await(20000, "unpacked") { good.status == 3 }
        assertTrue(File(good.directory, "${issue.id}.pdf").isFile)
        assertFalse(good.packFile.exists())
        assertTrue(synchronized(events) { events.any { it.download === good && it.isQueued } })

        val states = mutableListOf<Int>()
        // Replacing "/files/" with "/files/9" changes the file name, e.g. ".../files/123.zip"
        // becomes ".../files/9123.zip", so the entry no longer names the listed file.
        val missing = DownloadManager.getInstance().obtainDownload("2", issue.entryName.replace("/files/", "/files/9"), "1", 100)
        (missing.getTask(false) as ZipDownloadTask).setListener(object : ResultCallback {
            override fun onProgress(task: DownloadTask, downloaded: Int, total: Int) {}
            override fun onStateChanged(task: DownloadTask, state: Int) { synchronized(states) { states.add(state) } }
        })
        assertTrue(missing.startDownload())
        await(20000, "failure") { synchronized(events) { events.any { it.download === missing && it.isFailed } } }
        assertTrue(synchronized(states) { states.isNotEmpty() && states.all { it < 0 } })
        assertEquals(null, File(missing.directory, "${issue.id}.pdf").takeIf { it.exists() })

        // without its storage the app says it cannot be used
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        val activity = AppHost.launch(AppHost.launcher())
        assertNotNull(AppHost.find(activity, "Der Speicher der App ist nicht verfügbar. Die App kann so nicht verwendet werden."))
        assertNotNull(AppHost.find(activity, "App schließen"))
    }
}
