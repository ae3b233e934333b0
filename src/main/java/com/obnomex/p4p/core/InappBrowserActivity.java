/*
 * Activity that shows a URL or inline HTML in a WebView with JavaScript on, a progress bar while
 * pages load, and a title taken from the intent or, without one, from each finished page. launch
 * builds the intent with the URL, an optional title and the zoom flag. ExternalLinkWebViewClient
 * lets other WebViews open http links in this activity instead of loading them in place. The inner
 * HistoryWebViewClient pushes newly visited URLs onto a stack and runs onPageLoadUi on the UI
 * thread after each push. App calls checkActivityDeclared at startup, so a missing manifest entry
 * fails early.
 */
package com.obnomex.p4p.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.web.LinkWebViewClient;

import java.util.HashMap;
import java.util.Stack;

import net.netzindianer.lr.R;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends P4PBaseActivity {
  private WebView webView;
  private ProgressBar progressBar;


  private String url = null;
  /**
   * A fixed title from the intent; while it is null the finished pages' own titles are shown.
   */
  private String title = null;


  private TextView titleView;

  /**
   * Created with the activity object, so it already exists when onCreate attaches it to the
   * WebView.
   */
  private HistoryWebViewClient historyClient = new HistoryWebViewClient();

  //
  // Event handling
  //

  public void closeActivity(View view) {
    finish();
  }

  @Override
  public void finish() {
    webView.stopLoading();
    super.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_inapp_browser);
    webView = (WebView) findViewById(R.id.webView);
    webView.setWebViewClient(historyClient);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    // Zoom controls are built in by default when the extra is missing, but their on-screen buttons
    // are always hidden.
    webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
    webView.getSettings().setDisplayZoomControls(false);

    progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
    titleView = (TextView) findViewById(R.id.webViewTitleTextView);

    if (getIntent().hasExtra("EXTRA_TITLE")) {
      title = getIntent().getStringExtra("EXTRA_TITLE");
    }

    // The layout may have no title view, so every use checks for null.
    if (titleView != null) {
      titleView.setText(title);
    }

    // A URL wins; without one, EXTRA_DATA is loaded as UTF-8 HTML, which is also the path taken
    // when launch is given a null url.
    url = getIntent().getStringExtra("EXTRA_URL");
    if (url != null) {
      webView.loadUrl(url);
    } else {
      String data = getIntent().getStringExtra("EXTRA_DATA");
      webView.loadData(data, "text/html; charset=UTF-8", null);
    }



    final View toolbarView;
    // The toolbar is optional and is only used as the action bar when it is an appcompat Toolbar.
    if ((toolbarView = findViewById(R.id.webviewToolbar)) != null) {
      if (toolbarView instanceof Toolbar) {
        Toolbar toolbar = (Toolbar) toolbarView;
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (getSupportActionBar() != null) {
          getSupportActionBar().setTitle(title);
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home (up) closes the browser; true is returned for every item, so no item reaches the
    // superclass handler.
    if (item.getItemId() == android.R.id.home){
      finish();
    }
    return true;
  }


  /**
   * Shared by launch and checkActivityDeclared, so both refer to the same activity class.
   */
  private static Class<?> activityClass = InappBrowserActivity.class;

  public static void launch(Context context, String url, String title, boolean zoomAllowed) {
    Intent broswerIntent = new Intent(context.getApplicationContext(), activityClass);
    broswerIntent.putExtra("EXTRA_URL", url);
    if (title != null) {
      broswerIntent.putExtra("EXTRA_TITLE", title);
    }
    broswerIntent.putExtra("EXTRA_ZOOM_ALLOWED", zoomAllowed);
    context.startActivity(broswerIntent);
  }



  public static class ExternalLinkWebViewClient extends LinkWebViewClient {
    protected String title;
    protected boolean zoomAllowed;

    public ExternalLinkWebViewClient(String title, boolean zoomAllowed) {
      this.title = title;
      this.zoomAllowed = zoomAllowed;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The base link handling gets the URL first; otherwise any URL starting with "http", which
      // covers https too, opens in a new browser activity, and false lets the WebView load the
      // rest itself.
      if (super.shouldOverrideUrlLoading(view, url)) {
        return true;
      } else if (url.startsWith("http")) {
        Context context = App.getInstance().getCurrentActivity();
        // Prefers the current activity as the context and falls back to the WebView's own context
        // when there is none.
        InappBrowserActivity.launch(context == null ? view.getContext() : context, url, title, zoomAllowed);
        return true;
      }
      return false;
    }
  }


  public static ExternalLinkWebViewClient attachExternalLinkClient(WebView web, String title, boolean zoomAllowed) {
    ExternalLinkWebViewClient linkWebViewClient = new ExternalLinkWebViewClient(null, zoomAllowed);
    web.setWebViewClient(linkWebViewClient);
    return linkWebViewClient;
  }


  protected void onPageLoadUi() {

  }

  /**
   * Any failure to resolve the activity counts as not declared and ends in IllegalStateException
   * with instructions.
   */
  public static void checkActivityDeclared(Context context) {
    final Class<?> activityClass = InappBrowserActivity.activityClass;
    final Context appContext = context.getApplicationContext();
    final ComponentName cn = new ComponentName(appContext, activityClass);

    @SuppressWarnings("ConstantConditions") boolean success = false;
    try {
      appContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
      success = true;
    } catch (Throwable ignored) {}

    if (!success) {
      throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
    }
  }


  class HistoryWebViewClient extends LinkWebViewClient {

    /**
     * Visited URLs, newest on top; titles records page titles by URL, and only while no fixed
     * title is set.
     */
    private Stack<String> history = new Stack<>();
    private HashMap<String, String> titles = new HashMap<>();

    public synchronized boolean hasHistory() {
      return !history.isEmpty();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      progressBar.setVisibility(View.INVISIBLE);

      // Page titles replace the displayed title only when the intent gave none.
      if (title == null) {
        if (titleView != null) {
          titleView.setText(view.getTitle());
        }

        if (getSupportActionBar() != null) {
          getSupportActionBar().setTitle(view.getTitle());
        }
        titles.put(url, view.getTitle());
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The error dialog cannot be cancelled by touching outside it; its OK button only closes it.
      AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);

      if (description == null)
        description = getString(R.string.unknown_browser_error);
      builder.setMessage(getString(R.string.browser_error, description))
          .setCancelable(false)
          .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      synchronized (history) {
        // A URL equal to the top entry is not pushed again, e.g. A, B, B leaves [A, B], and the
        // repeat causes no UI update.
        if (history.empty() || !history.peek().equals(url)) {
          history.push(url);
        } else {
          return super.shouldOverrideUrlLoading(view, url);
        }
      }
      // The UI hook runs on the UI thread after each newly pushed URL.
      runOnUiThread(new UiUpdateRunnable());
      return super.shouldOverrideUrlLoading(view, url);
    }
  }

  class UiUpdateRunnable implements Runnable {
    @Override
    public void run() {
      if (historyClient != null) historyClient.hasHistory();
      onPageLoadUi();
    }
  }

}
