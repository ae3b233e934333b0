/*
 * Loads a product page into a WebView and, for one product type, exposes a JavaScript interface
 * that forwards page requests to a caller-supplied ViewerListener. load requires a non-zero
 * product type, a WebView and a URL. It then picks log tags and the bridge by
 * ProductTypes.ordinal: ordinal 1 gets a ViewerJsBridge when a listener is set, and ordinal 2
 * registers null under the interface name. Load errors are handled by ErrorAwareWebViewClient, and
 * the URL is loaded only while a network is available.
 */
package app.document.viewer;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.document.launcher.ProductBase;

import app.types.ProductTypes;

public class DocumentViewer {

    WebView webView;
    private String url;
    private ViewerListener listener;
    private int productType;
    private ViewerJsBridge bridge;

    public DocumentViewer setProductType(int productType) {
        this.productType = productType;
        return this;
    }

    public DocumentViewer setListener(ViewerListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        // Zero counts as unset, and this is checked before any ordinal lookup.
        if (this.productType == 0) {
            Log.e("WISWebView", "Product type is null");
            return;
        }

        // tag stays null for ordinals other than 1 and 2, so the log calls below then receive a
        // null tag.
        String tag = null;
        switch (ProductTypes.ordinal(this.productType)) {
            case 1:
                tag = "WISBrochureProduct";
                break;
            case 2:
                tag = "WISPublicationProduct";
                break;
        }

        if (webView == null) {
            Log.e(tag, "WebView is null");
            return;
        }

        if (this.url == null) {
            Log.e(tag, "URL is null");
            return;
        }

        // For ordinal 1 without a listener, bridge stays null and null is registered below.
        // Ordinal 2 logs a missing listener whether or not one is set.
        switch (ProductTypes.ordinal(this.productType)) {
            case 1:
                if (this.listener == null) {
                    Log.e("WISBrochureProduct", "Listener is null");
                } else {
                    this.bridge = new ViewerJsBridge();
                    this.bridge.listener = new ViewerListenerAdapter(this);
                }
                break;
            case 2:
                Log.e("WISPublicationProduct", "Listener is null");
                break;
            default:
                break;
        }

        switch (ProductTypes.ordinal(this.productType)) {
            case 1:
                webView.addJavascriptInterface(bridge, "SollazoWebInterface");
                break;
            case 2:
                webView.addJavascriptInterface(null, "SollazoWebInterface");
                break;
        }
        // A new client is set on every load, replacing any earlier one.
        webView.setWebViewClient(new ErrorAwareWebViewClient(this));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The same fixed user agent as DocumentBrowser.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 BuildRecyclerView/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        webSettings.setDomStorageEnabled(true);
        // With no network, nothing is loaded and no error is shown, so the WebView keeps its
        // previous content.
        if (ProductBase.isNetworkAvailable(webView.getContext())) {
            webView.loadUrl(this.url);
        }
    }

    public DocumentViewer setUrl(String url) {
        this.url = url;
        return this;
    }

    public DocumentViewer setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }

    /**
     * Each method forwards to the viewer's ViewerListener only when both the bridge listener and
     * the viewer's listener are set. Because of the casts, listener must be a
     * ViewerListenerAdapter. Calls arrive off the UI thread, so listeners that touch views must
     * switch threads themselves.
     */
    public static class ViewerJsBridge {

        public ViewerCallbacks listener;

        @JavascriptInterface
        public void closeDocumentViewer() {
            if (listener != null) {
                ViewerListenerAdapter adapter = (ViewerListenerAdapter) listener;
                if (adapter.viewer.listener != null) {
                    adapter.viewer.listener.onClose();
                }
            }
        }

        @JavascriptInterface
        public void openDocumentViewer(String url, int productType, int id) {
            if (listener != null) {
                ViewerListenerAdapter adapter = (ViewerListenerAdapter) listener;
                if (adapter.viewer.listener != null) {
                    adapter.viewer.listener.onOpenDocument(url, productType, id);
                }
            }
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (listener != null) {
                ViewerListenerAdapter adapter = (ViewerListenerAdapter) listener;
                if (adapter.viewer.listener != null) {
                    adapter.viewer.listener.onExternalLink(url);
                }
            }
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (listener != null) {
                ViewerListenerAdapter adapter = (ViewerListenerAdapter) listener;
                if (adapter.viewer.listener != null) {
                    adapter.viewer.listener.onInternalLink(url);
                }
            }
        }

        /**
         * Marker interface with no methods; bridge methods cast it to ViewerListenerAdapter.
         */
        public interface ViewerCallbacks {
        }
    }

    /**
     * Implemented by the code that uses DocumentViewer; it receives the page requests forwarded by
     * ViewerJsBridge.
     */
    public interface ViewerListener {

        void onClose();

        void onOpenDocument(String url, int productType, int id);

        void onExternalLink(String url);

        void onInternalLink(String url);
    }
}
