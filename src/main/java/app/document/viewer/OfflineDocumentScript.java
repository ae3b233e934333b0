/*
 * Runnable that offlineDocumentForIdentifier posts to the WebView's thread; run hands the stored
 * document JSON and its id to the page. The JSON is inserted as a literal object, so {"a":1} with
 * id 5 becomes setOfflineDocumentForIdentifier({"a":1}, 5).
 */
package app.document.viewer;

import org.json.JSONObject;

public final class OfflineDocumentScript implements Runnable {

    public final DocumentBrowser.BrowserBridge bridge;

    public final JSONObject offlineData;

    public final int documentId;

    public OfflineDocumentScript(DocumentBrowser.BrowserBridge bridge, JSONObject offlineData, int documentId) {
        this.bridge = bridge;
        this.offlineData = offlineData;
        this.documentId = documentId;
    }

    @Override
    public final void run() {
        // An empty JSON object is passed to the page as null
        String offlineJson = offlineData.length() > 0 ? offlineData.toString() : null;
        bridge.browser.webView.loadUrl("javascript:SollazoWebInterface.setOfflineDocumentForIdentifier(" + offlineJson + ", " + documentId + ")");
    }
}
