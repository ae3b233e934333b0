/*
 * Maps original SKUs to lower-case store SKUs and back, using a JSON object whose keys are
 * original SKUs and whose values are store SKUs. Both maps are filled once in the constructor. A
 * lookup that finds nothing falls back to the input.
 */
package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionarySkuMapping implements SkuMapping
{
	protected Map<String, String> skuToLower = new HashMap<String, String>();
	protected Map<String, String> lowerToSku = new HashMap<String, String>();

	public DictionarySkuMapping(String json) throws JSONException
	  {
		JSONObject jsonObject = new JSONObject(json);
		String key;
		String val;
		for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); )
		  {
			key = iter.next();
			// If two keys give the same lower-case value, the later one wins in lowerToSku.
			val = jsonObject.getString(key).toLowerCase();
			skuToLower.put(key, val);
			lowerToSku.put(val, key);
		  }
	  }

	public String toOriginalSku(String lowerSku)
	  {
		String original = lowerToSku.get(lowerSku);
		// An unknown store SKU is returned unchanged.
		if (original == null)
			original = lowerSku;
		return original;
	  }

	public String toLowerSku(String originalSku)
	  {
		String lowerSku = skuToLower.get(originalSku);
		if (lowerSku == null)
			lowerSku = originalSku.toLowerCase();
		return lowerSku;
	  }
}
