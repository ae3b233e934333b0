/*
 * Installs the SKU mapping and replaces the shared PayProvider instance with a new BillingHelper,
 * disposing of any previous instance first.
 */
package com.obnomex.paylib;

import android.content.Context;

import com.obnomex.events.EventPoster;
import com.obnomex.paylib.billing.BillingHelper;

public abstract class PayLibInitializer extends PayProvider
{

	protected PayLibInitializer(Context ctx)
	  {
		super(ctx);
	  }

	/**
	 * @return true if initialized, false if failed
	 */
	public static boolean initialize(final Context ctx, String key, SkuMapping skuMapping)
	  {
		SkuItem.skuMapping = skuMapping;

		boolean ok = false;
		if (instance != null)
		  {
			instance.dispose();
			instance = null;
		  }
		try
		  {
			// ok is set before construction, so a constructor failure flips it back. The shared
			// instance then stays null, and "evPayLibInitDone" is posted with false; success posts
			// nothing here.
			ok = true;
			instance = new BillingHelper(ctx, key);
		  }
		catch (Throwable err)
		  {
			ok = false;
			EventPoster.post("evPayLibInitDone", Boolean.FALSE);
		  }
		return ok;
	  }

}
