/*
 * Builds and launches the single-article PDF viewer for one article of an issue. The policy's
 * reader request supplies the base extras, then the article id and direct-open flags are added. A
 * media directory is attached when a media.json file sits beside or inside the PDF path, and the
 * activity is started on the main thread.
 */
package com.obnomex.app.actions

import android.content.Intent
import app.groups.Issue
import com.obnomex.p4p.core.P4PBaseActivity
import com.obnomex.p4p.tmgs.TmgsContentItem
import com.obnomex.pdf.PdfSettings
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OpenPdfArticleAction(
    private val policy: IssueActionPolicy,
    private val activity: P4PBaseActivity,
    private val issue: Issue,
    private val articleIndex: Int,
    private val useCache: Boolean,
    private val articleSet: TmgsContentItem
) {

    suspend operator fun invoke() {
        // When the policy returns no reader request, nothing is opened.
        val readerRequest = policy.createPdfReader(activity, issue, articleIndex, useCache) ?: return

        val viewerClass = PdfSettings.instance.articleActivity
        val intent = Intent(activity, viewerClass)
        val article = articleSet

        intent.putExtras(readerRequest.intent)
        intent.putExtra("pdfSelectedArticleId", article.articleId)
        intent.putExtra("pdfArticleViewOpenedDirectly", true)
        intent.putExtra("CustomSetOfArticles", true)

        try {
            // For a file path such as /x/issue.pdf the lookup is /x/media.json, giving
            // pdfMediaDirPath /x; for a directory the file is looked up inside it.
            val pdfIssuePath = readerRequest.intent.getStringExtra("PDF_FILE_PATH")
            val pdfIssueDir = File(pdfIssuePath!!)
            if (pdfIssueDir.isDirectory) {
                val mediaDir = File(pdfIssueDir, "media.json")
                if (mediaDir.exists()) {
                    intent.putExtra("pdfMediaDirPath", mediaDir.parentFile!!.absolutePath)
                }
            } else {
                val parent: File? = pdfIssueDir.parentFile
                val mediaDir = File(parent, "media.json")
                if (mediaDir.exists()) {
                    intent.putExtra("pdfMediaDirPath", mediaDir.parentFile!!.absolutePath)
                }
            }

            withContext(Dispatchers.Main) {
                activity.startActivity(intent)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (ignore: Throwable) {
        }
    }
}
