/*
 * Shares chosen PDF pages as JPEG attachments through a send intent. sharePages makes one target
 * file per page in the shared-files folder and shows a blocking progress dialog tied to a
 * ShareJob. It then asks the tile manager to render each page into its file, with that job as the
 * listener. The job counts the render callbacks down and, after the last one, builds the intent
 * through createShareIntent and starts it on the UI thread, unless the dialog was cancelled. The
 * intent's subject comes from getEmailSubject and its body from getShareText.
 */
package com.obnomex.app.epaper.pdfreader

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.obnomex.app.util.DateUtils
import com.obnomex.p4p.core.App
import com.obnomex.pdf.PdfReaderActivity
import com.obnomex.pdf.TileListener
import com.obnomex.pdf.tools.ShareController
import net.netzindianer.lr.R
import java.io.File
import java.util.Date
import java.util.Locale

class PdfShareHelper(
        private val releaseDate: Date,
        private val pdfActivity: PdfReaderActivity) : ShareController(pdfActivity) {

    override fun createShareIntent(filesToSend: Array<File?>): Intent {
        // More than one file selects ACTION_SEND_MULTIPLE; one file or none selects ACTION_SEND.
        val intent = Intent(if(filesToSend.size > 1) {
            Intent.ACTION_SEND_MULTIPLE
        } else {
            Intent.ACTION_SEND
        })
        intent.setData(Uri.parse("mailto:"))
        intent.type = "text/html"
        intent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject())
        intent.putExtra(Intent.EXTRA_TEXT, getShareText())

        // Each file becomes a content URI from FileProvider under the "<package>.fileprovider"
        // authority, and the !! throws if an entry is null. Arrays built by sharePages hold no
        // nulls.
        if (filesToSend.size > 1) {
            val uris = ArrayList<Uri>()
            for (file in filesToSend) {
                uris.add(
                    FileProvider.getUriForFile(
                        pdfActivity.applicationContext,
                        "${pdfActivity.packageName}.fileprovider",
                        file!!
                    )
                )
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else if (filesToSend.isNotEmpty()) {
            intent.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    pdfActivity.applicationContext,
                    "${pdfActivity.packageName}.fileprovider",
                    filesToSend[0]!!
                )
            )
        }

        return intent
    }

    override fun getShareText(): String {
        // Locale.ROOT keeps the upper-casing the same on every device locale.
        val appName = pdfActivity.getString(R.string.app_name).uppercase(Locale.ROOT)
        // The release date is formatted as zero-padded day.month.four-digit-year.
        return pdfActivity.getString(R.string.pdf_share_page_email_body, appName, DateUtils.formatDate(releaseDate, "dd.MM.yyyy"))
    }

    // Renders the given pages to JPEG files and shares them once all are written
    override fun sharePages(pages: IntArray?): Boolean {
        if(pages != null) {
            val dir = App.getInstance().storageProvider.sharedFilesFolder

            // The name resource is used as a format pattern filled with the page index as text, so
            // index 3 is formatted with "3". The same index later selects the entry in
            // allPdfRawPages.
            val files = Array<File?>(pages.size) { idx -> File(dir, pdfActivity.getString(R.string.pdf_share_document_name).format(pages[idx].toString())) }

            // The job is created before any render starts, so it can be handed to the progress
            // dialog and to every render call.
            val job = ShareJob(files)
            pdfActivity.showBlockingProgress(R.string.pdf_generating_page_to_share, job)
            files.forEachIndexed { idx, file ->
                val page = PdfReaderActivity.get().allPdfRawPages[pages[idx]]
                // The width is picked from isDoublePage, and the JPEG quality is 85. The shared
                // job receives every page's completion callback.
                pdfActivity.tileManager.renderPageToFile(
                        pages[idx],
                        if(page.isDoublePage) imgWidth else imgDoubleWidth,
                        imgHeight,
                        file,
                        Bitmap.CompressFormat.JPEG,
                        85,
                        job)
            }
            // Returns true as soon as the renders are requested, before any file exists. A null
            // page array returns false.
            return true
        } else {
            return false
        }
    }

    override fun getEmailSubject(): String {
        return ""
    }

    inner class ShareJob(private val filesToSend: Array<File?>) : TileListener, Runnable, DialogInterface.OnCancelListener {

        /**
         * Starts at the number of files and falls by one for each rendered file.
         */
        private var pendingCount: Int = filesToSend.size
        private var cancelled: Boolean = false

        override fun onPageRendered(file: File?, w: Int, y: Int) {
            // Once cancelled, each later file is only marked for deletion at VM exit. The counter
            // no longer drops, so run is never triggered.
            if(cancelled) {
                file?.deleteOnExit()
            } else {
                // the share intent is started after the last file is written
                if (--pendingCount == 0) {
                    // Showing dialogs and starting the activity happen in run, so it is posted to
                    // the UI thread.
                    pdfActivity.runOnUiThread(this)
                }
            }
        }

        override fun onCancel(dialog: DialogInterface?) {
            cancelled = true
        }

        override fun run() {
            // The progress dialog is hidden first, so it disappears whether sharing succeeds, is
            // cancelled or fails.
            pdfActivity.hideBlockingProgress()
            try {
                if (!cancelled) {
                    try {
                        val intent = createShareIntent(filesToSend)
                        pdfActivity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // With no app to take the intent, the NoEmail alert is shown only while
                        // the activity is not finishing.
                        if (!pdfActivity.isFinishing) {
                            AlertDialog.Builder(pdfActivity)
                                .setMessage(R.string.NoEmail)
                                .setPositiveButton(R.string.OK, null)
                                .create()
                                .show()
                        }
                    }
                }
                // The files are deleted only at VM exit, so they stay readable for the receiving
                // app while it shares them.
                for (file in filesToSend) {
                    file?.deleteOnExit()
                }
            } catch (t:Throwable) {
                t.printStackTrace()
            }
        }
    }
}
