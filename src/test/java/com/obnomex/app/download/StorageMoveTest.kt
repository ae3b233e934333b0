/*
 * Moves a finished download onto a second storage. ShadowMemoryCardContext makes the context
 * report a card folder as a second external files dir. The test mounts that folder, gives it
 * space, downloads the first pdf issue, picks the card in the storage dialog, confirms and starts
 * the move. It then waits for the pdf to appear on the card and vanish from the old folder.
 * Finally it checks that a newly obtained download for the issue points to the card.
 */
package com.obnomex.app.download

import android.content.DialogInterface
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import app.appid.callback.DownloadManager
import app.download.StorageManager
import com.obnomex.app.AppHost
import com.obnomex.app.home.HomeHost
import com.obnomex.p4p.core.App
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

/** A device with a second storage (a memory card) beside its own. */
@Implements(className = "android.app.ContextImpl")
class ShadowMemoryCardContext : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(getExternalFilesDir(type), CARD)

    companion object {
        // lazy makes every use within a run see the same File, created together with its files
        // subfolder on first access.
        val CARD: File by lazy { File(ShadowEnvironment.addExternalDir("card"), "files").apply { mkdirs() } }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryCardContext::class])
class StorageMoveTest {
    @Test
    fun `the storage dialog moves the downloads to the memory card`() {
        val home = AppHost.firstStart()
        ShadowEnvironment.setExternalStorageState(ShadowMemoryCardContext.CARD, Environment.MEDIA_MOUNTED)
        // 1 shl 20 is 1048576 and 1 shl 19 is 524288: the card gets that many blocks in all, half
        // of them free and available, so the move has room.
        ShadowStatFs.registerStats(ShadowMemoryCardContext.CARD, 1 shl 20, 1 shl 19, 1 shl 19)
        val issue = App.get().currentAppContext.pageConfig.allDocuments.first { it.type == "pdf" }
        val zip = DownloadManager.getInstance().obtainDownload("1", issue.entryName, "1", issue.fileSize)
        zip.startDownload()
        HomeHost.await(20000, "download") { zip.status == 3 }
        val old = zip.directory

        StorageManager.getInstance().StorageOptionsDialog(home).show(home)
        HomeHost.settle()
        AppHost.find(home, "SD-Karte 1")!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HomeHost.settle()
        HomeHost.tap(home, "Verschieben")
        val moved = File(App.get().storageProvider.getDownloadsIn(ShadowMemoryCardContext.CARD), "1/${issue.id}.pdf")
        HomeHost.await(20000, "move") { moved.isFile }
        HomeHost.await(5000, "old storage emptied") { !File(old, "${issue.id}.pdf").exists() }
        assertTrue(DownloadManager.getInstance().obtainDownload("1", issue.entryName, "1", issue.fileSize).directory.path.startsWith(ShadowMemoryCardContext.CARD.path))
    }
}
