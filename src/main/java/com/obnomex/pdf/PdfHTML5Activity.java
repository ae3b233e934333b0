/*
 * Shows the page given by the "EXTRA_URI" extra in a WebView, with a progress bar while it loads.
 * onCreate derives a base URL; links under it stay in the WebView, and other links go to an
 * external ACTION_VIEW handler. onStart configures the WebView and loads the URI on every start,
 * and onStop clears it. A load error shows a dialog whose button or cancel closes the activity.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.web.LinkWebViewClient;

import net.netzindianer.lr.R;

public class PdfHTML5Activity extends PdfReaderBaseActivity {

	public static final String TAG = PdfHTML5Activity.class.getSimpleName();

	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * Logs page console messages with their source and line.
	 */
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.i(TAG, sourceID + "/line:" + lineNumber + "/msg: " + message);
		}
	};

	private String uri = null;
	private String baseUrl = "";
	private WebViewClient viewClient = new LinkWebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		// The dialog cannot be dismissed by touching outside it, so it closes only through OK or
		// cancel, and both finish the activity.
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Handle the error
			AlertDialog.Builder b = new AlertDialog.Builder(PdfHTML5Activity.this);
			String err = description;
			if (err == null) {
				err = getString(R.string.unknown_browser_error);
			}
			String msg = getString(R.string.browser_error, err);
			b.setMessage(msg);
			String ok = getString(R.string.ok);
			b.setNeutralButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeActivity(null);
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					closeActivity(null);
				}
			});
			AlertDialog d = b.create();
			d.setCanceledOnTouchOutside(false);
			d.show();

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself.
			if (url.startsWith(baseUrl)) {
				return false;
			}

			// Other URLs go to whatever app handles them; if none exists, the link is just logged.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "No activity to handle " + url, e);
			}
			return true;
		}

	};

	public void closeActivity(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			uri = getIntent().getStringExtra("EXTRA_URI");
		} catch (Throwable t) { }

		try {
			Uri parsed = Uri.parse(uri);
			baseUrl = uri.substring(0, uri.lastIndexOf(parsed.getLastPathSegment()));
		} catch (Throwable t) { }

		if (uri == null) { finish(); return; }

		setContentView(R.layout.pdf_html5_activity);
		webView = (WebView) findViewById(R.id.webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the page reloads each time the activity returns to the
		// foreground.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(viewClient);
		webView.setWebChromeClient(chromeClient);
		// This later call wins, so built-in zoom ends up enabled with its on-screen controls
		// hidden.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		// Looked up before loadUrl so the client callbacks can show and hide it.
		progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
		webView.loadUrl(uri);

	}

	@Override
	protected void onStop() {
		super.onStop();
		webView.clearView();
		webView.clearCache(false);
	}

}
