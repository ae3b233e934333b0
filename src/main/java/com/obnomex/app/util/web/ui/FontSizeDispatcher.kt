/*
 * Runnable that pushes a setFontSize event into the page through a javascript: URL calling
 * webInterface.dispatch.
 */
package com.obnomex.app.util.web.ui

import com.obnomex.app.util.web.model.WebEvent

class FontSizeDispatcher(
    private val webView: NPGWebView,
    private val fontSize: Int
) : Runnable {

    override fun run() {
        val event = WebEvent("setFontSize", fontSize)
        webView.loadUrl("javascript:webInterface.dispatch(${event.toJSON()})")
    }
}
