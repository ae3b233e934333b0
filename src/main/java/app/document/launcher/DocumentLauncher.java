/*
 * Opens a stored publication by id in a caller-supplied WebView. create fixes the product type
 * code at 3, and openDocument looks the id up in that type's stored index and loads the entry's
 * local URL through a fresh DocumentBrowser.
 */
package app.document.launcher;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.document.viewer.DocumentBrowser;

public class DocumentLauncher {

    /**
     * Static, so every create call resets it for all instances.
     */
    private static int productType;

    public static DocumentLauncher create() {
        productType = 3;
        return new DocumentLauncher();
    }

    public void openDocument(FragmentActivity activity, WebView webView, int id) {
        Publication publicationDocument = (Publication) ProductBase.loadIndex(activity, productType).get(id);
        // A null index entry ends the call without touching the WebView.
        if (publicationDocument == null) return;
        DocumentBrowser documentBrowser = new DocumentBrowser();
        documentBrowser.setActivity(activity);
        documentBrowser.setWebView(webView);
        documentBrowser.setUrl(publicationDocument.getLocalUrl());
        documentBrowser.load();
    }
}
