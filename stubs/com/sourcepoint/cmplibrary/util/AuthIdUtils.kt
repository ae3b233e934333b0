// Stands in for Sourcepoint's CMP library: hands the app's auth id to the CMP of a web page, so app
// and web share one consent identity.
package com.sourcepoint.cmplibrary.util

import android.webkit.WebView
import org.json.JSONObject

object AuthIdUtils {
    fun setAuthId(authId: String, webView: WebView) {
        webView.evaluateJavascript("window.localStorage.setItem('authId', ${JSONObject.quote(authId)});", null)
    }
}
