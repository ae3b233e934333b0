/*
 * Shows the document widget and reopens saved documents. ProductBuilder gathers an activity, a web
 * view, a region and a query string. Its show method loads the asset config, builds the widget
 * request URL, and hands it to a DocumentViewer whose listener routes close, link and
 * open-document events back to the activity. openDocument instead looks up a saved entry in the
 * local index and loads its file URL in a DocumentBrowser. currentType is static, shared by every
 * instance, stays 0 until forPublication sets it, and is set nowhere else.
 */
package app.document.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.document.launcher.ProductConfigLoader.BrochureConfig;
import app.document.launcher.ProductConfigLoader.PublicationConfig;
import app.document.viewer.DocumentBrowser;
import app.document.viewer.DocumentViewer;

import app.types.ProductTypes;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;

import java.util.HashMap;

public class ProductLauncher {

	private static int currentType;

	public static ProductLauncher forPublication() {
		currentType = 2;
		return new ProductLauncher();
	}

	/**
	 * The constructor does not store the type passed here; the builder's productType is set only
	 * in setActivity.
	 */
	public ProductBuilder forBrochure() {
			return new ProductBuilder(1);
		}

	/**
	 * Looks publicationId up in the index for currentType and loads that entry's local index.html;
	 * an id that is not found returns without showing anything.
	 */
	public void openDocument(FragmentActivity pParentActivity, WebView pWebView, int publicationId) {

		HashMap brochures;

			brochures = ProductBase.loadIndex(pParentActivity, currentType);

			Brochure brochure = (Brochure) brochures.get(publicationId);

			if (brochure == null) {
				return;
			}

			final DocumentBrowser documentBrowser = new DocumentBrowser();
			documentBrowser.setActivity(pParentActivity);
			documentBrowser.setWebView(pWebView);
			documentBrowser.setUrl(brochure.getLocalUrl());
			documentBrowser.load();
	}

	public static class ProductBuilder extends ProductBase {

		ProductBuilder(int pProductType) {
		}

		public ProductBuilder setRegion(String region) {
			this.region = region;
			return this;
		}

		public ProductBuilder setQueryString(String queryString) {
			this.queryString = queryString;
			return this;
		}

		public ProductBuilder setWebView(WebView webView) {
			this.webView = webView;
			return this;
		}

		/**
		 * Also sets productType to 2, so this call gives show the type it uses for config loading
		 * and URL building.
		 */
		public ProductBuilder setActivity(Activity parentActivity) {
			this.activity = parentActivity;
			this.productType = 2;
			return this;
		}

		/**
		 * Needs setActivity first: without an activity it logs and returns. region and queryString
		 * may be null and are then left out of the URL. It returns this in every case, including
		 * when the config or URL is rejected.
		 */
		public ProductBuilder show() {

			if (activity == null) {
				Log.e("WISBrochureProduct", "Activity is null");
				return this;
			}

			if (queryString == null) {
				Log.i("WISBrochureProduct", "Query string attribute is null");
			}

			if (region == null) {
				Log.i("WISBrochureProduct", "Region attribute is null");
			}

			String slot = null;

			Log.i("WISBrochureProduct", "Slot attribute is null");
			Log.i("WISBrochureProduct", "Config attribute is null");

			BrochureConfig config = null;

				ProductConfigLoader cl = new ProductConfigLoader(activity, productType);
				try {
					// loadConfig returns a plain Object on failure; the cast then throws, is
					// caught, and leaves config null so the method stops below.
					config = (BrochureConfig) cl.loadConfig();
				} catch (ClassCastException e) {
					e.printStackTrace();
				}

			if (config == null) {
				Log.e("WISBrochureProduct", "Document is null");
				return this;
			}

				config.setQueryString(queryString);
				config.setRegion(region);
				slot = config.getSlot();

			String requestUrl = "";

			// The widget URL and the values from the config are turned into the request URL here.
			switch (ProductTypes.ordinal(productType)) {
				case 1:
					if (slot != null) {
						slot = "&" + slot;
					} else {
						slot = "";
					}
					Uri.Builder builder = Uri.parse(config.getWidgetUrl()).buildUpon();
					if (config.getRegion() != null) builder.appendQueryParameter("region", config.getRegion());
					if (config.getQueryString() != null) builder.appendQueryParameter("slot", config.getQueryString());
					if (config.getConfig() != null) builder.appendQueryParameter("config", config.getConfig());
					if (config.getApiKey() != null) builder.appendQueryParameter("key", config.getApiKey());

					requestUrl = builder.toString() + slot;
					break;


				case 2:

					PublicationConfig publicationConfig = (PublicationConfig) (Object) config;
					Uri.Builder pbuilder = Uri.parse(publicationConfig.getWidgetUrl()).buildUpon();
					if (publicationConfig.getSlot() != null) pbuilder.appendQueryParameter("slot", publicationConfig.getSlot());
					if (publicationConfig.getConfig() != null) pbuilder.appendQueryParameter("config", publicationConfig.getConfig());
					 if (publicationConfig.getApiKey() != null) pbuilder.appendQueryParameter("key", publicationConfig.getApiKey());

					requestUrl = pbuilder.toString();
					break;
			}

			// URLUtil.isValidUrl rejects a string without a recognised scheme, so an empty
			// requestUrl from an ordinal other than 1 or 2 stops here.
			if (!URLUtil.isValidUrl(requestUrl)) {
				Log.e("WISBrochureProduct", requestUrl + " is not a valid URL");
				return this;
			}

			final DocumentViewer documentViewer = new DocumentViewer();
			documentViewer.setProductType(productType);
			documentViewer.setWebView(webView);
			documentViewer.setUrl(requestUrl);
			// onClose finishes the hosting activity. External links go to whatever app handles
			// ACTION_VIEW and internal links open in a Custom Tab; both ignore a null URL.
			documentViewer.setListener(new DocumentViewer.ViewerListener() {
				@Override
				public void onClose() {
					activity.finish();
				}

				@Override
				public void onExternalLink(String url) {

					if (url == null) {
						return;
					}
					Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(urlIntent);
				}


				@Override
				public void onInternalLink(String url) {

					if (url == null) {
						return;
					}

					openInBrowser(activity, url);
				}

				@Override
				public void onOpenDocument(String PublicationUrl, int productType, int id) {
					// Starts WISWebDocumentActivity with the document URL, id and type as extras;
					// documentBrowserConf is sent as an explicit null Parcelable.
					Intent docActivity = new Intent(activity, WISWebDocumentActivity.class);
					docActivity.putExtra("brochureUrlTag", PublicationUrl);
					docActivity.putExtra("identifierTag", id);
					docActivity.putExtra("productTypeTag", productType);
					docActivity.putExtra("documentBrowserConf", (Parcelable)null);
					activity.startActivity(docActivity);
				}
			});

			documentViewer.load();

			return this;
		}
	}
}
