/*
 * Decides whether to show a mobile-data usage hint, keeping its on/off switch and its last-shown
 * time in the "prefs" shared preferences. shouldShowHint reads what setHintEnabled and
 * markHintShown write, so callers call markHintShown after showing the hint to start the one-day
 * wait.
 */
package com.obnomex.audio.content.datausage;

import android.content.Context;
import android.net.ConnectivityManager;

public class MobileDataHint {
	protected Context context;

	public MobileDataHint(Context context){
		this.context = context;
	}

	public void setHintEnabled(boolean enabled) {
		context.getSharedPreferences("prefs", 0).edit().putBoolean("prefs_mobile_data_usage_hint_enabled", enabled).apply();
	}

	public void markHintShown() {
		context.getSharedPreferences("prefs", 0).edit().putLong("prefs_mobile_data_usage_hint_last_visible_date", System.currentTimeMillis()).apply();
	}
	
	public boolean shouldShowHint() {
		// The hint defaults to enabled, and a missing last-shown time reads as 0, so a fresh
		// install passes the wait check below.
		boolean doShow = context.getSharedPreferences("prefs", 0).getBoolean("prefs_mobile_data_usage_hint_enabled", true);
		
		if (doShow) {
			long lastVisibleTS = context.getSharedPreferences("prefs", 0).getLong("prefs_mobile_data_usage_hint_last_visible_date", 0);
			long timePassed = System.currentTimeMillis() - lastVisibleTS;
			
			// 1000*60*60*24 = 86,400,000 ms, one day: a hint shown at 10:00 is due again from
			// 10:00 the next day, and only if the active network is mobile at that moment.
			if (timePassed >= 1000 * 60 * 60 * 24) {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
					doShow = true;
				}
				else
					doShow = false;
			}
			else
				doShow = false;
		}
		
		return doShow;
	}
}
