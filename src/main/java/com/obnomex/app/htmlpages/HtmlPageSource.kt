/*
 * Opens a file as PDF pages first and falls back to a directory of HTML pages described by
 * content.xml. HtmlPages parses that file with TikXml into HtmlResorts and creates one HtmlPage
 * per entry, with a cached-flag array of the same size. A page's thumbnail counts as saved if its
 * path is remote or its local file exists.
 */
package com.obnomex.app.htmlpages

import com.obnomex.app.epaper.reader.model.html.HtmlResorts
import com.obnomex.pdf.PdfDocumentOpener
import com.obnomex.pdf.engine.DocumentPages
import com.tickaroo.tikxml.TikXml
import okio.buffer
import okio.source
import java.io.File

class HtmlPageSource(private val tikXml: TikXml) : PdfDocumentOpener() {

    override fun openDocument(f: File): DocumentPages? {
        // Any exception from the PDF constructor becomes null, which triggers the HTML fallback.
        val pdfPages = runCatching {
            DocumentPages(f)
        }.getOrNull()
        return pdfPages ?: runCatching {
            HtmlPages(tikXml, f)
        }.getOrNull()
    }

    class HtmlPages(tikXml: TikXml, private val directory: File) : DocumentPages() {
        init {
            val tocXmlFile = File(directory, "content.xml")
            // The exception from require is caught by runCatching in openDocument, which then
            // returns null.
            require(tocXmlFile.exists()) { "RHPHtmlPPDPagesMap: tocXmlFile(${tocXmlFile.absolutePath}) does not exist" }
            // A parse failure gives an empty page list, so the document opens with zero pages
            // instead of failing.
            val htmlResorts =
                runCatching { tocXmlFile.source().buffer().use { tikXml.read(it, HtmlResorts::class.java) } }
                    .getOrNull()
            val pages = htmlResorts?.pages ?: emptyList()
            pageCount = pages.size
            cachedFlags = BooleanArray(pages.size)
            this.pages = arrayOfNulls(pages.size)
            pages.forEachIndexed { index, item ->
                this.pages[index] = HtmlPage(index, item.path)
            }
        }

        /**
         * Page numbers are one-based: the page at index 0 becomes page 1.
         */
        inner class HtmlPage(index: Int, path: String) : PdfPage(index, index + 1) {

            private val lazyFile by lazy {
                File(directory, path)
            }

            private val rawPath = path

            // remote pages are always accepted, local ones only if the file exists
            override fun saveThumbnail(): Boolean {
                val filePath = rawPath
                // Because the URL checks come first, lazyFile is created only for local paths.
                if (!filePath.startsWith("http:") && !filePath.startsWith("https:") && !lazyFile.exists()) {
                    return false
                }
                thumbSaved = true
                // Records the thumbnail state in the shared flag array at this page's index.
                cachedFlags[index] = thumbSaved
                return true
            }

        }
    }
}
