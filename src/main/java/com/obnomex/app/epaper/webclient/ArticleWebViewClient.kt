package com.obnomex.app.epaper.webclient

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class ArticleWebViewClient : WebViewClient() {

    // Called with the article id taken from a link inside an "article_*" folder.
    open fun openArticle(articleId: String) {

    }

    // Every link is handled here: "article_*" folders open an article, "page_*" folders open a page.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        try {
            val splits = url.pathSegments
            // A URL with fewer than two path segments throws here, and the link is dropped by the
            // catch below.
            val pathParent = splits[splits.size - 2]
            val fileName = splits[splits.size - 1]
            if (fileName.endsWith("html")) {
                if (pathParent.startsWith("article_")) {
                    // The article id is the file name before its first dot, so "a42.html" gives
                    // "a42".
                    openArticle(url.lastPathSegment!!.split(".")[0])
                } else if (pathParent.startsWith("page_")) {
                    openPage("${url.pathSegments[url.pathSegments.size - 2]}/${url.lastPathSegment}")
                }
            }
        } catch (e: Throwable) {
            // links that cannot be parsed are ignored
        }
        // Returns true for every link, so the WebView never navigates by itself.
        return true
    }


    // Called with "<folder>/<file>" of a link inside a "page_*" folder.
    open fun openPage(resortPath: String) {

    }

}
