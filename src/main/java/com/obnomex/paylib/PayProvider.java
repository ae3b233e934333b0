/*
 * Base for payment providers, with one shared static instance that PayLibInitializer sets. Each
 * provider holds a JSON dictionary and a regular expression for version suffixes in product ids.
 * Static helpers swap the SkuItem mapping and load a dictionary into the current instance.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.groups.Purchase;

import java.util.List;

import org.json.JSONObject;

public abstract class PayProvider
{
	protected Context context;
	protected JSONObject dictionary;
	/**
	 * The default pattern removes ".v" plus one to three digits at a word boundary, e.g.
	 * "premium.v12" becomes "premium".
	 */
	protected String suffixPattern = "\\.v[0-9]{1,3}\\b";

	protected static PayProvider instance = null;

	protected PayProvider(Context ctx)
	  {
		context = ctx;
	  }

	public static PayProvider getInstance()
	  {
		return instance;
	  }

	protected String stripSuffix(String productId)
	  {
		// Only the first match is removed; a null pattern returns the id unchanged.
		return suffixPattern != null ? productId = productId.replaceFirst(suffixPattern, "") : productId;
	  }

	protected String appendDictionaryValue(String key)
	  {
		if (dictionary != null)
		  {
			// A key present in the dictionary gets its value appended, e.g. key "a" with value "b"
			// gives "ab". A missing key or no dictionary leaves it as it is.
			String value = dictionary.optString(key, null);
			if (value != null)
				key += value;
		  }
		return key;
	  }

	public boolean hasDictionaryKey(String key)
	  {
		return dictionary != null ? dictionary.has(key) : false;
	  }

	public interface ResultListener
	  {
		public void onResult(String event, SkuItem item, boolean isRecover, Object payload);
	  }

	public interface PurchaseCallback
	  {
		public void onSkuDetailsLoaded(List<SkuItem> items);
	  }

	abstract public void loadProducts(PurchaseCallback purchaseCallback, final List<String> storeProductIds, String category);
	abstract public String startPurchase(final Activity activity, SkuItem item, Purchase purchase);
	abstract public boolean isAvailable();
	abstract public boolean checkPurchases(List<Purchase> purchases);

	abstract public void dispose();

	public static SkuMapping getSkuMapping()
	  {
		return SkuItem.skuMapping;
	  }

	/**
	 * Invalid JSON is logged and the mapping is cleared to null, so SkuItem falls back to the raw
	 * SKU values.
	 */
	public static void setSkuMapping(String dictionary)
	  {
		try
		  {
			SkuItem.skuMapping = new DictionarySkuMapping(dictionary);
		  }
		catch (Throwable err)
		  {
			Log.e("PayLib", "setDictionarySkuMapping failed on skuMappingJsonStr: " + dictionary, err);
			SkuItem.skuMapping = null;
		  }
	  }

	/**
	 * Returns false when no instance exists or reading fails. A "suffixesRegEx" entry replaces the
	 * suffix pattern and is then removed from the dictionary, so it is not taken for a product
	 * key.
	 */
	public static boolean loadDictionary(String json)
	  {
		if (instance == null)
			return false;
		try
		  {
			instance.dictionary = new JSONObject(json);
			if (instance.dictionary.has("suffixesRegEx"))
			  {
				instance.suffixPattern = instance.dictionary.getString("suffixesRegEx");
				instance.dictionary.remove("suffixesRegEx");
			  }
			return true;
		  }
		catch (Throwable ignore)
		  {
		  }
		return false;
	  }
}
