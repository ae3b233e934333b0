/*
 * Downloads an issue one page at a time: each page arrives as a zip archive that is unpacked into
 * the issue's PDF directory. onCustomCheck resolves that directory and the pages map and stores
 * both in lateinit fields that every later step reads, then downloadPages walks the pages in
 * order. For each page, downloadPage(page) fetches the archive through the resumable
 * downloadPage(url, file), unpacks it with extractPage and saves the thumbnail. Progress and the
 * final status come from the pages map's cached flags, and errorMessage carries the latest failure
 * reason to the tracker.
 */
package com.obnomex.p4p.autodownload.downloader

import android.net.Uri
import app.groups.Issue
import app.download.DownloadStatus
import app.appid.callback.ZipDownload
import com.obnomex.p4p.core.App
import com.obnomex.pdf.PdfPPDService
import com.obnomex.pdf.engine.DocumentPages
import com.obnomex.pdf.engine.DocumentPages.PdfPage
import com.obnomex.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.Vector
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class PageByPageIssueDownloader(
    issueState: Int,
    updateProgress: suspend (Issue, Int) -> Unit
) : IssueDownloader(issueState, updateProgress) {

    override val logTag: String
        get() = TAG

    /**
     * Assigned only in onCustomCheck; reading pagesMap before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _pagesMap: DocumentPages

    private val pagesMap: DocumentPages
        get() = _pagesMap

    private lateinit var _pdfDir: File

    private val pdfDir: File
        get() = _pdfDir

    /**
     * Written by downloadPage and extractPage and read when a page finally fails, so it holds the
     * most recent failure reason.
     */
    var errorMessage: String? = null

    private val storagePolicy by lazy { App.getInstance().getStorageProvider() }
    private val downloadPolicy by lazy { App.getInstance().getDownloadPolicy() }
    private val userIdPolicy by lazy { App.getInstance().getAppIdManager() }

    override suspend fun onCustomCheck() {
        // Any other state leaves the fields unset and downloads nothing.
        if (issueState != 3) return

        val download = storagePolicy.createDownload(issue)

        val pdfDir = download?.directory

        if (pdfDir == null) {
            log("downloadPages | failed! no pdfDir")
            updateStatus(Status.FAILED)
            return
        }

        // Both fields must be set before downloadPages, because downloadPage, extractPage and the
        // progress math read them through the getters.
        _pdfDir = pdfDir

        val pagesMap = PdfPPDService.loadPagesMap(pdfDir)

        if (pagesMap == null) {
            log("downloadPages | failed! no pagesMap")
            updateStatus(Status.FAILED)
            return
        }

        _pagesMap = pagesMap

        downloadPages()
    }

    override fun onIssueDirUpdate(dirEvent: DownloadStatus, zipDir: ZipDownload) {
        if (dirEvent.isCompleted) {
            updateStatus(Status.IN_PROGRESS)
        } else if (dirEvent.isFailed) {
            updateStatus(Status.FAILED)
        }

        updateProgress(zipDir.scaleProgress(100))
    }

    private suspend fun downloadPage(page: PdfPage): Boolean = withContext(Dispatchers.IO) {
        try {
            val pageNo = page.pageNo
            val dirName = PdfPPDService.DIR_NAME

            val zipFile = File(pdfDir, "$pageNo.zip")

            log("downloadPage | page: $pageNo, zipFile: $zipFile")

            // A null template means there is no first attempt, and the PPD template is used alone.
            val akamaiUrl = issue.getAkamaiUrlTemplate()?.let {
                String.format(it, pageNo)
            }

            log("downloadPage | akamaiUrl: $akamaiUrl")

            // A failed download deletes zipFile, so the PPD attempt below starts from an empty
            // file.
            val akamaiFailed =
                akamaiUrl != null && !downloadPage(parseDownloadUrl(akamaiUrl, false), zipFile)

            log("downloadPage | akamaiFailed: $akamaiFailed")

            val url = String.format(issue.getPpdUrlTemplate(), pageNo)

            log("downloadPage | url: $url")

            // A page fetched from akamai needs no second download.
            val success = (akamaiUrl != null && !akamaiFailed) || downloadPage(parseDownloadUrl(url, akamaiFailed), zipFile)

            log("downloadPage | success: $success")

            if (!success) {
                errorMessage = "DOWNLOAD FAILED"
                return@withContext false
            }

            val extracted = extractPage(zipFile)

            log("downloadPage | extracted: $extracted")

            // The page counts as done only if both the unpacking and the thumbnail save succeed.
            extracted && page.saveThumbnail()
        } catch (e: Throwable) {
            log("downloadPage | failed! $e")
            e.printStackTrace()
            false
        }
    }

    private suspend fun downloadPages() = withContext(Dispatchers.IO) {
        log("downloadPages | issue: $issue")

        updateStatus(Status.IN_PROGRESS)

        for (i in 0 until pagesMap.pageCount) {
            // A null page is skipped here, but its flag stays false, so the final check still
            // fails.
            val page = pagesMap.pageAt(i) ?: continue
            val pageNo = page.pageNo

            log("downloadPages | page: $pageNo")

            // If the thumbnail can already be saved, the page is treated as present and is not
            // downloaded.
            var downloaded = page.saveThumbnail()

            var tries = 0

            // With tries <= 5 there are at most six attempts, spaced 200 ms apart after the first.
            while (!downloaded && tries <= 5) {
                if (tries > 0) {
                    delay(200)
                }

                downloaded = downloadPage(page)

                tries++

                log("downloadPages | page: $pageNo | tried $tries time(s) | downloaded: $downloaded")
            }

            if (!downloaded) {
                log("downloadPages | failed to download $pageNo page")
                errorMessage?.let {
                    App.getInstance().getAppTracker().trackPageByPageDownloadFail(pdfDir, pageNo, it)
                }
                updateStatus(Status.FAILED)
                return@withContext
            }

            // Counts all cached flags, not only the pages seen so far. For example, 7 of 20 cached
            // gives 7 * 100 / 20 = 35.
            val progress = pagesMap.cachedFlags.count { it } * 100 / pagesMap.pageCount
            updateProgress(progress)
            updateProgress(issue, progress)
        }

        // Every entry of cachedFlags must be true, so pages skipped because pageAt returned
        // null still make the issue fail.
        updateStatus(
            if (pagesMap.cachedFlags.all { it }) Status.SUCCESS
            else Status.FAILED
        )
    }

    private suspend fun downloadPage(url: String, file: File): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val buf = ByteArray(128 * 1024)
                // An existing partial file sets the resume offset: a 40000-byte file sends "Range:
                // bytes=40000-", and new bytes are appended.
                var total = file.length()

                if (!file.exists()) {
                    file.createNewFile()
                }

                val rqB = Request.Builder()
                    .url(url)
                    .header("User-Agent", App.getInstance().getApiParams().getUserAgent())

                if (total > 0) {
                    log("downloadPage | start with range from $total for: ${file.parentFile?.name}")
                    rqB.header("Range", "bytes=$total-")
                } else {
                    log("downloadPage | start for: ${file.parentFile?.name}")
                }

                val rq = rqB.build()

                val rs = App.getInstance().getP4pHttp().getDefaultClient().newCall(rq).execute()

                // Any 4xx or 5xx code is turned into an exception, so the catch below deletes the
                // file and returns false.
                if (rs.code >= 400) {
                    rs.close()
                    throw Exception("Bad HTTP response-${rs.code} ${rs.message}")
                }

                val fos = FileOutputStream(file, true)

                val iss = rs.body!!.byteStream()

                iss.use {
                    fos.use {
                        var bytesRead = iss.read(buf)

                        while (bytesRead > 0) {
                            fos.write(buf, 0, bytesRead)

                            total += bytesRead

                            // delay is a suspension point, so a cancelled coroutine stops between
                            // chunks.
                            delay(5)

                            bytesRead = FileUtils.read(iss, buf)
                        }
                    }
                }

                true
            } catch (e: Throwable) {
                log("downloadPage | failed! $e")
                e.printStackTrace()
                // Removing the partial file makes the next attempt start from byte zero, without a
                // Range header.
                file.delete()
                false
            }
        }

    internal suspend fun extractPage(zipFile: File): Boolean = withContext(Dispatchers.IO) {
        val buf = ByteArray(128 * 1024)
        val childZip = Vector<String>(5)

        var openZipFile = false

        // Writes entry.name relative to pdfDir and reuses the shared 128 KiB buffer.
        fun extractFile(z: ZipFile, entry: ZipEntry): File {
            val file = File(pdfDir, entry.name)

            // Rejects any entry whose resolved path lies outside pdfDir, such as one containing
            // "../".
            if (!file.canonicalPath.startsWith(pdfDir.canonicalPath)) {
                throw SecurityException("zt")
            }

            val parentFile = file.parentFile

            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }

            file.outputStream().use { fos ->
                val iss = z.getInputStream(entry)

                iss.use {
                    var bytesRead = iss.read(buf)

                    while (bytesRead > 0) {
                        fos.write(buf, 0, bytesRead)

                        bytesRead = iss.read(buf)
                    }
                }
            }

            return file
        }

        try {
            val z = ZipFile(zipFile)
            try {
            val entries = z.entries()

            // Set only after the ZipFile constructor succeeds, so the catch can tell a failure to
            // open from a failure to unpack.
            openZipFile = true

            // The first pass only records the names of nested .zip entries. The second pass
            // extracts every file entry, the nested zips included.
            for (entry in entries) {
                if (entry.isDirectory || !entry.name.endsWith(".zip")) continue

                childZip.add(entry.name)
            }

            for (entry in z.entries()) {
                if (entry.isDirectory) continue

                extractFile(z, entry)
            }

            } finally {
                z.close()
            }

            // With no nested archives, the page is complete once the outer zip is deleted.
            if (childZip.isEmpty()) {
                log("extractPage | success ${zipFile.name}")
                zipFile.delete()
                return@withContext true
            }

            val secondaryZips = Vector<ZipFile>(5)

            try {

            for (name in childZip) {
                val f = File(pdfDir, name)
                secondaryZips.add(ZipFile(f))
            }

            for (zip in secondaryZips) {
                for (entry in zip.entries()) {
                    if (entry.isDirectory) continue

                    val file = extractFile(zip, entry)

                    // A .zip found inside a nested archive is kept but renamed with every dot
                    // replaced by an underscore, for example "a.zip" to "a_zip", so it is not
                    // taken for an archive.
                    if (!file.name.endsWith(".zip")) continue

                    val newFile = File(
                        pdfDir,
                        file.name.replace('.', '_')
                    )

                    FileUtils.moveFile(file, newFile, true)
                }

                zip.close()
            }
            } finally {
                for (zip in secondaryZips) zip.close()
            }

            // The nested archives and the outer zip are deleted only after every entry has been
            // extracted.
            for (name in childZip) {
                File(pdfDir, name).delete()
            }

            zipFile.delete()

            true
        } catch (e: Throwable) {
            // The outer zip is deleted on any failure, so the next retry downloads it again.
            errorMessage = if (openZipFile) {
                "UNZIP FILE"
            } else {
                "OPEN ZIP FILE"
            }
            zipFile.delete()
            log("extractPage | failed! $e")
            e.printStackTrace()
            false
        }
    }

    private fun parseDownloadUrl(everyPageTotalUrl: String, akamaiFailed: Boolean): String {
        // In secure mode the URL is forced to https and gets the UDID, APPID and SSOID parameters,
        // with an empty SSOID when it is null. If this fails, the URL is returned unchanged.
        return if (downloadPolicy.isSecureDownload) {
            try {
                val userId = userIdPolicy.userId
                val uri = Uri.parse(everyPageTotalUrl)
                val builder = uri.buildUpon()

                builder.scheme("https")
                builder.appendQueryParameter("UDID", userId.udid)
                builder.appendQueryParameter("APPID", userId.appId)
                builder.appendQueryParameter("SSOID", userId.ssoId ?: "")

                if (akamaiFailed) {
                    builder.appendQueryParameter("AKAMAIFAILED", "1")
                }

                builder.build().toString()
            } catch (e: Throwable) {
                e.printStackTrace()
                everyPageTotalUrl
            }
        } else {
            everyPageTotalUrl
        }
    }

    companion object {
        private const val TAG = "PageByPageIssueDownloader"
    }
}
