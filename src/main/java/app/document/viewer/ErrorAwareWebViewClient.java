/*
 * WebViewClient for DocumentViewer that, on any reported load error, loads an empty URL into the
 * viewer's WebView in place of the failed page.
 */
package app.document.viewer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ErrorAwareWebViewClient extends WebViewClient {
    final DocumentViewer viewer;

    ErrorAwareWebViewClient(DocumentViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.viewer.webView.loadUrl("");
    }
}
