/*
 * Hosts a downloadable-document page in a WebView and exposes a JavaScript interface through which
 * the page drives the app. Callers set the activity, WebView and URL, optionally offline mode and
 * a config, and then call load. load wires the bridge, clients and settings and loads the URL, or
 * returns early if any of the first three is missing. JsBridge calls reach this instance only
 * through the BrowserBridge in their listener. downloadDocument saves a document's metadata,
 * collects its files and starts a downloader whose callbacks land in DownloadCallbackAdapter, and
 * the static helpers report results and tokens back by loading javascript: URLs.
 */
package app.document.viewer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.document.launcher.AccessTokenProvider;
import app.document.launcher.Brochure;
import app.document.launcher.ProductBase;
import app.document.launcher.Publication;

import app.types.ProductTypes;

import de.sollazo.weekliwebwidgets.download.FileEntry;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import net.netzindianer.lr.R;

import org.json.JSONObject;

public class DocumentBrowser {

    /**
     * Package-visible so JsBridge, DownloadCallbackAdapter and OfflineDocumentScript can reach the
     * activity, WebView and config through BrowserBridge.browser.
     */
    FragmentActivity activity;
    WebView webView;
    WISDocumentBrowserConf browserConf;
    /**
     * Page address; load also uses it as the base when deciding which navigations stay inside the
     * WebView.
     */
    private String url;
    /**
     * When true, load shows the offline panel instead of loading while no network is available.
     */
    private boolean offlineMode = false;

    /**
     * Removes the stored document for this type and id, then, if a WebView is set, calls the
     * page's failure handler with the id and the localized download_error text. For example, id 42
     * produces documentDidFinishDownloadWithError(42,'<download_error text>').
     */
    static void showDownloadError(DocumentBrowser bridge, int productType, int documentId, int errorCause) {
        ProductBase.deleteDocument(bridge.activity, productType, documentId);
        if (bridge.webView != null) {
            bridge.webView.loadUrl(
                    "javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" +
                            documentId +
                            ",'" +
                            bridge.activity.getResources().getText(R.string.download_error) +
                            "')");
        }
        switch (errorCause) {
            case 1:
            case 3:
                String str = ((String) bridge.activity.getResources().getText(R.string.download_error));
                if (bridge.browserConf != null && bridge.browserConf.getContactEmail() != null) {
                    bridge.browserConf.getContactEmail();
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Performs the same deletion and page failure call as showDownloadError, also with the
     * download_error text. DownloadCallbackAdapter routes both onStart and onPause here.
     */
    static void cancelDownload(DocumentBrowser bridge, int productType, int documentId) {
        ProductBase.deleteDocument(bridge.activity, productType, documentId);
        if (bridge.webView != null) {
            bridge.webView.loadUrl(
                    "javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" +
                            documentId +
                            ",'" +
                            bridge.activity.getResources().getText(R.string.download_error) +
                            "')");
        }
        String str = ((String) bridge.activity.getResources().getText(R.string.download_cancel));
        if (bridge.browserConf != null && bridge.browserConf.getContactPhone() != null) {
            bridge.browserConf.getContactPhone();
            return;
        }
    }

    /**
     * Only a non-empty token is sent. The token is wrapped in single quotes, so abc becomes
     * setAccessToken('abc'). The call is posted because its caller is a bridge method, which runs
     * off the UI thread, while WebView calls must run on it.
     */
    static void sendAccessToken(DocumentBrowser bridge) {
        if (bridge.webView != null) {
            String accessToken = AccessTokenProvider.getInstance().getAccessToken(bridge.activity);
            if (!accessToken.isEmpty()) {
                String str = "'" + accessToken + "'";
                bridge.webView.post(() -> bridge.webView.loadUrl("javascript:SollazoWebInterface.setAccessToken(" + str + ")"));
            }
        }
    }


    /**
     * Hides the WebView and shows the activity's error container, which finishes the activity when
     * tapped. A null message leaves tvErrorText as it is. If the layout has no container, the
     * WebView stays hidden and nothing else is shown.
     */
    private void showError(String errorMessage) {
        webView.setVisibility(View.GONE);

        LinearLayout errorContainer = activity.findViewById(R.id.lyErrorCnt);
        if (errorContainer == null)
            return;

        errorContainer.setVisibility(View.VISIBLE);
        errorContainer.setOnClickListener(v -> {
            activity.finish();
        });

        TextView textView = activity.findViewById(R.id.tvErrorText);
        if (errorMessage != null) {
            textView.setText(errorMessage);
        }
    }

    /**
     * Setters return this so calls can be chained before load.
     */
    public DocumentBrowser setActivity(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    public DocumentBrowser setOfflineMode(boolean isOffline) {
        offlineMode = isOffline;
        return this;
    }

    public DocumentBrowser setBrowserConf(WISDocumentBrowserConf conf) {
        browserConf = conf;
        return this;
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void load() {
        // Each missing prerequisite logs and returns before anything touches the WebView, so the
        // WebView is never partly configured.
        if (activity == null) {
            Log.e("WISDocumentBrowser", "Activity is null");
            return;
        }

        if (webView == null) {
            Log.e("WISDocumentBrowser", "WebView is null");
            return;
        }

        if (this.url == null) {
            Log.e("WISDocumentBrowser", "URL or HTML is null");
            return;
        }

        // The interface must be registered before loadUrl so the page can see it on the load
        // below; the bridge reaches this browser only through its listener.
        JsBridge jsBridge = new JsBridge();
        jsBridge.listener = new BrowserBridge(this);
        webView.addJavascriptInterface(jsBridge, "SollazoWebInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // A navigation stays in the WebView only when its scheme and host both equal those
                // of url; a different host goes to an external ACTION_VIEW activity. For file:
                // URLs both hosts are null, so any file: target counts as a match.
                Uri base = Uri.parse(url);
                Uri next = Uri.parse(target);
                if (Objects.equals(base.getScheme(), next.getScheme()) && Objects.equals(base.getHost(), next.getHost())) {
                    return false;
                }
                // A missing handler app is only logged, and returning true still keeps the WebView
                // from loading the target.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, next));
                } catch (ActivityNotFoundException e) {
                    Log.e("WISDocumentBrowser", "No activity for " + target);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error swaps the WebView for the error panel and keeps its existing
                // text.
                showError(null);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat, and returning true marks it handled.
                Log.i("WISDocumentBrowser", consoleMessage.message());
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // This fixed user agent replaces the WebView default for every page this browser loads.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 BuildRecyclerView/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        webSettings.setDomStorageEnabled(true);
        // Allows the WebView to load file: URLs.
        webSettings.setAllowFileAccess(true);

        if (!ProductBase.isNetworkAvailable(webView.getContext()) && offlineMode) {
            showError(browserConf != null ? (browserConf.getCopyright() != null ? browserConf.getCopyright() : null) : activity.getString(R.string.offline_message));
            return;
        }

        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public DocumentBrowser setUrl(String url) {
        this.url = url;
        return this;
    }

    public DocumentBrowser setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }

    public static class JsBridge {

        public BridgeListener listener;

        @JavascriptInterface
        public void closeBrochureViewer() {
            if (listener != null) {
                ((BrowserBridge) listener).browser.activity.finish();
            }
        }

        @JavascriptInterface
        public void downloadDocument(String metaString, int productTypeCode) {
            if (listener != null) {
                BrowserBridge browserBridge = (BrowserBridge) listener;
                // Codes sent by the page are mapped to internal product types before any storage
                // call.
                int productType = ProductTypes.fromCode(productTypeCode);
                Object object = ProductBase.saveDocument(browserBridge.browser.activity, productType, metaString);

                DownloadCallbackAdapter callbackAdapter;
                int id;
                // Ordinal 1 expects saveDocument to return a Brochure and ordinal 2 a Publication.
                // Any other type gets id 0, and below it gets no file entries, while a downloader
                // is still set up with target <base>/0.
                switch (ProductTypes.ordinal(productType)) {
                    case 1:
                        Brochure brochureDocument = (Brochure) object;
                        id = brochureDocument.getId();
                        break;
                    case 2:
                        Publication publicationDocument = (Publication) object;
                        id = publicationDocument.getId();
                        break;
                    default:
                        id = 0;
                        break;
                }

                ArrayList<FileEntry> fileEntries = new ArrayList<>();
                String baseDirectory = ProductBase.getBaseDirectory(browserBridge.browser.activity, productType);

                switch (ProductTypes.ordinal(productType)) {
                    case 1:
                        Brochure brochureDocument = (Brochure) object;
                        // For example, base /data/x and id 7 give /data/x/7/Pages/, which is
                        // stored as each page's FileEntry url, while the page's own url becomes
                        // its path.
                        String docPath = baseDirectory + "/" + brochureDocument.getId() + "/";
                        for (Brochure.BrochurePage pg: brochureDocument.getPages()) {
                            // Entries whose url is null or would resolve outside the folder are
                            // dropped and never enqueued.
                            if (!isInsideDirectory(docPath + "Pages/", pg.getUrl())) continue;
                            FileEntry ref = new FileEntry();
                            ref.setPath(pg.getUrl());
                            ref.setUrl(docPath + "Pages/");
                            fileEntries.add(ref);
                        }
                        for (Brochure.BrochureResource res: brochureDocument.getResources()) {
                            if (!isInsideDirectory(docPath + "Resources/", res.getUrl())) continue;
                            FileEntry ref = new FileEntry();
                            ref.setPath(res.getUrl());
                            ref.setUrl(docPath + "Resources/");
                            fileEntries.add(ref);
                        }
                        break;
                    case 2:
                        Publication pubDocument = (Publication) object;
                        // Mirrors the brochure branch for Publication pages and resources.
                        String docPathP = baseDirectory + "/" + pubDocument.getId() + "/";
                        for (Publication.PublicationPage pg: pubDocument.getPages()) {
                            if (!isInsideDirectory(docPathP + "Pages/", pg.getUrl())) continue;
                            FileEntry ref = new FileEntry();
                            ref.setPath(pg.getUrl());
                            ref.setUrl(docPathP + "Pages/");
                            fileEntries.add(ref);
                        }
                        for (Publication.PublicationResource res: pubDocument.getResources()) {
                            if (!isInsideDirectory(docPathP + "Resources/", res.getUrl())) continue;
                            FileEntry ref = new FileEntry();
                            ref.setPath(res.getUrl());
                            ref.setUrl(docPathP + "Resources/");
                            fileEntries.add(ref);
                        }
                        break;
                }
                // Builds the same folder as the per-document path above, without the trailing
                // slash, from the id chosen earlier.
                String targetDir = ProductBase.getBaseDirectory(browserBridge.browser.activity, productType) + "/" + id;
                // A new downloader is made for each request, tied to the activity's fragment
                // manager. The adapter carries the id and type so its callbacks can delete or
                // report this document.
                WISDownloader downloadHelper = new WISDownloader(browserBridge.browser.activity.getSupportFragmentManager(), browserBridge.browser.activity);
                downloadHelper.setTargetDir(targetDir);
                downloadHelper.setBrowserConf(browserBridge.browser.browserConf);
                callbackAdapter = new DownloadCallbackAdapter(((BrowserBridge) listener), id, productType);
                downloadHelper.setListener(callbackAdapter);
                downloadHelper.enqueue(fileEntries);
            }
        }

        /**
         * Canonicalises the folder and the folder plus name, which resolves .. segments and
         * symlinks, and accepts only results strictly below the folder. For example, folder
         * /d/7/Pages/ with p1.jpg gives /d/7/Pages/p1.jpg, which is accepted, while ../../x gives
         * /d/x, which is rejected. An I/O error counts as outside.
         */
        private static boolean isInsideDirectory(String directory, String name) {
            if (name == null) return false;
            try {
                String base = new File(directory).getCanonicalPath();
                String target = new File(directory, name).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        @JavascriptInterface
        public void offlineDocumentForIdentifier(int documentId, int productTypeCode) {
            if (listener != null) {
                BrowserBridge browserBridge = (BrowserBridge) listener;
                if (browserBridge.browser.webView != null) {
                    int productType = ProductTypes.fromCode(productTypeCode);
                    JSONObject jsonObject = ProductBase.getDocumentJson(browserBridge.browser.activity, productType, documentId);
                    if (jsonObject != null) {
                        browserBridge.browser.webView.post(new OfflineDocumentScript(browserBridge, jsonObject, documentId));
                    }
                }
            }
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (listener != null) {
                BrowserBridge browserBridge = (BrowserBridge) listener;
                if (url != null) {
                    browserBridge.browser.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (listener != null) {
                BrowserBridge browserBridge = (BrowserBridge) listener;
                if (url != null) {
                    ProductBase.openInBrowser(browserBridge.browser.activity, url);
                }
            }
        }

        @JavascriptInterface
        public void requestAccessToken() {
            if (listener != null) {
                DocumentBrowser.sendAccessToken(((BrowserBridge) listener).browser);
            }
        }

        @JavascriptInterface
        public void setAccessTokenFailedWithError(int errorCode, String errorMessage) {
            if (listener != null) {
                Objects.requireNonNull(AccessTokenProvider.getInstance());
            }
        }

        @JavascriptInterface
        public void shareLink(String link, String title, String text, float x, float y) {
            if (listener != null) {
                BrowserBridge browserBridge = (BrowserBridge) listener;
                if (browserBridge.browser.activity != null && link != null) {
                    String shareText = "";
                    if (title != null && text == null) {
                        shareText = title + " " + link;
                    }

                    if (text != null && title == null) {
                        shareText = text + " " + link;
                    }

                    if (title != null && text != null) {
                        shareText = text + " " + link;
                    }

                    if (title == null && text == null) {
                        shareText = link;
                    }

                    if (!shareText.equals("")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.setType("text/plain");
                        Intent chooser = Intent.createChooser(intent, title);
                        browserBridge.browser.activity.startActivity(chooser);
                    }
                }
            }
        }

        /**
         * Marker interface with no methods; the bridge methods cast it to BrowserBridge to reach
         * the browser.
         */
        public interface BridgeListener {
        }
    }

    // Connects the JavaScript bridge to the browser it was created for
    static class BrowserBridge implements JsBridge.BridgeListener {

        /**
         * The browser whose activity, WebView and config the bridge methods and download callbacks
         * act on.
         */
        final DocumentBrowser browser;

        BrowserBridge(DocumentBrowser browser) {
            this.browser = browser;
        }
    }
}
