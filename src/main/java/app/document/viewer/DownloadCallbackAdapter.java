/*
 * Receives progress events from the downloader started by downloadDocument and reports them to the
 * page for one document id and product type. Start and pause both go to cancelDownload and errors
 * go to showDownloadError, and each of these deletes the stored document. On finish the page's
 * documentDidFinishDownload is called with the id.
 */
package app.document.viewer;

import de.sollazo.weekliwebwidgets.download.WISDownloader;

import net.netzindianer.lr.R;

class DownloadCallbackAdapter implements WISDownloader.ProgressListener {
    final DocumentBrowser.BrowserBridge bridge;
    final int documentId;
    final int productType;

    DownloadCallbackAdapter(DocumentBrowser.BrowserBridge bridge, int documentId, int productType) {
        this.bridge = bridge;
        this.documentId = documentId;
        this.productType = productType;
    }

    @Override
    public void onStart() {
        DocumentBrowser.cancelDownload(this.bridge.browser, this.productType, this.documentId);
    }

    @Override
    public void onFinished() {
        // For example, id 7 produces documentDidFinishDownload(7); nothing is sent when the
        // WebView is unset.
        if (bridge.browser.webView != null) {
            bridge.browser.webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownload(" + documentId + ")");
        }
        String str = (String) bridge.browser.activity.getResources().getText(R.string.download_success);
        if (bridge.browser.browserConf != null && bridge.browser.browserConf.getDescription() != null) {
            bridge.browser.browserConf.getDescription();
        }
    }

    @Override
    public void onError(int errorCause) {
        DocumentBrowser.showDownloadError(bridge.browser, productType, documentId, errorCause);
    }

    @Override
    public void onPause() {
        DocumentBrowser.cancelDownload(bridge.browser, productType, documentId);
    }
}
