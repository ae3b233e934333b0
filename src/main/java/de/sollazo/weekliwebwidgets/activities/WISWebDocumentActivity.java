/*
 * Shows a brochure in the wvBrochureView WebView. On first creation onCreate takes the URL,
 * identifier, product type and browser configuration from the launching intent, and after
 * recreation from the saved bundle; onSaveInstanceState writes them back under the same keys. When
 * the product index for the type's region holds the identifier and the configuration is enabled, a
 * launcher chosen by region opens the document. Otherwise a DocumentBrowser loads the URL in
 * offline mode.
 */
package de.sollazo.weekliwebwidgets.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.document.launcher.DocumentLauncher;
import app.document.launcher.ProductBase;
import app.document.launcher.ProductLauncher;
import app.document.viewer.DocumentBrowser;

import app.types.ProductTypes;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.util.HashMap;

import net.netzindianer.lr.R;

public class WISWebDocumentActivity extends AppCompatActivity
{
	private String brochureUrl;

	private int identifier;

	private int productType;

	private WISDocumentBrowserConf documentConf;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
		setContentView(R.layout.activity_brochure_view);

		if (savedInstanceState == null) {
			brochureUrl = getIntent().getStringExtra("brochureUrlTag");
			// Missing int extras default to 0.
			identifier = getIntent().getIntExtra("identifierTag", 0);
			productType = getIntent().getIntExtra("productTypeTag", 0);
			documentConf = getIntent().getParcelableExtra("documentBrowserConf");
		} else {
			brochureUrl = savedInstanceState.getString("brochureUrlTag");
			identifier = savedInstanceState.getInt("identifierTag");
			productType = savedInstanceState.getInt("productTypeTag");
			documentConf = savedInstanceState.getParcelable("documentBrowserConf");
		}
		HashMap productIndex = ProductBase.loadIndex(this,
				ProductTypes.toRegion(productType));
		// A missing configuration counts as disabled, which forces the DocumentBrowser path.
		boolean enabled = documentConf != null ? documentConf.isEnabled() : false;
		// identifier is boxed to an Integer for the lookup, so the index must be keyed by Integer
		// for it to match.
		if (productIndex.containsKey(identifier) && enabled) {
			int launcherType = ProductTypes
					.launcherKind(ProductTypes.toRegion(productType));
			// Kind 1 uses the publication launcher and kind 2 the document launcher; any other
			// value opens nothing.
			switch (launcherType) {
				case 1:
					ProductLauncher.forPublication().openDocument(this,
							(WebView) findViewById(R.id.wvBrochureView), identifier);
					break;
				case 2:
					DocumentLauncher.create().openDocument(this,
							(WebView) findViewById(R.id.wvBrochureView), identifier);
					break;
			}
		} else {
			DocumentBrowser browser = new DocumentBrowser();
			browser.setActivity(this);
			browser.setWebView((WebView) findViewById(R.id.wvBrochureView));
			browser.setBrowserConf(documentConf);
			browser.setOfflineMode(true);
			browser.setUrl(brochureUrl);
			browser.load();
		}

	}

	@Override public void onSaveInstanceState(Bundle outState) {
		// A null URL or configuration is not written, so after recreation the bundle getters
		// return null for it and the same branches apply as before.
		if (brochureUrl != null) {
			outState.putString("brochureUrlTag", brochureUrl);
		}
		outState.putInt("identifierTag", identifier);
		outState.putInt("productTypeTag", productType);
		if (documentConf != null) {
			outState.putParcelable("documentBrowserConf", documentConf);
		}
		super.onSaveInstanceState(outState);
	}
}
