/*
 * Gathers device, locale, app and user identifiers and attaches them to outgoing API calls, either
 * as query parameters on a Uri or as URL-encoded entries in a map. The values come from the App
 * singleton, its AppIdManager and config, Build and the default Locale. The device string, version
 * code and user agent are computed lazily and cached in fields. getUserAgent registers this object
 * with TrackingManager on first use, after which every tracking change rebuilds the user agent.
 * Both param methods add os, device, country, app version and carrier only while tracking is
 * enabled.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.appid.AppIdManager;
import app.tracking.TrackingManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class ApiParams implements TrackingManager.TrackingListener {

	/**
	 * Null until getUserAgent first runs. It is volatile so that a value written from a tracking
	 * callback is visible to threads that later call getUserAgent.
	 */
	protected volatile String userAgent;
	/**
	 * Built once by getDeviceInfo and reused for the life of this object.
	 */
	protected volatile String deviceInfo;
	/**
	 * -1 means not read yet. While it stays negative, for example after the package lookup threw,
	 * every call to getVersionCode tries the lookup again.
	 */
	protected int versionCode = -1;


	ApiParams(){ }


	/**
	 * Returns null while AppIdManager has no user id, so callers and both param methods skip the
	 * appid keys in that case.
	 */
	public String getAppId(){
		AppIdManager.UserId info = App.getInstance().getAppIdManager().getUserId();
		if (info != null){
			return info.appId;
		}

		return null;
	}


	@Override
	public void onTrackingEnabled() {
		userAgent = buildUserAgent();
	}

	@Override
	public void onTrackingDisabled() {
		userAgent = buildUserAgent();
	}



	/**
	 * Returns the configured app version string. This is the value sent as app_version and app,
	 * and the one placed in the user agent.
	 */
	public String getApplicationId() {
	    return App.getInstance().getAppConfig().getAppVersion();
	}

	public int getVersionCode(){
		if (this.versionCode >= 0){
			return this.versionCode;
		}

		try{
			// Any throwable leaves the field at -1, so -1 is returned and the next call retries.
			this.versionCode = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionCode;
		}
		catch (Throwable t) {}

		return this.versionCode;
	}


	public String getMccMnc(){
		Configuration config = App.getInstance().getResources().getConfiguration();

		// Concatenates the two codes as plain decimals with no padding, so mcc 262 with mnc 1
		// gives "2621".
		return Integer.toString(config.mcc) + Integer.toString(config.mnc);
	}


	public String getCountry(){
		return Locale.getDefault().getCountry();
	}

	public String getLanguage(){
		return Locale.getDefault().getLanguage();
	}

	public String getDeviceInfo(){
		if (deviceInfo == null){
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;


			// Holds short side in dp, long side in dp, and densityDpi. If the display lookup
			// throws, all three stay 0 and the cached string ends in ";0x0;0".
			int[] res = new int[]{
				0,
				0,
				0
			};
			try {

				WindowManager window = (WindowManager)App.getInstance().getSystemService(Context.WINDOW_SERVICE);
				android.view.Display display = window.getDefaultDisplay();

				// includes window decorations (statusbar bar/menu bar)
				DisplayMetrics displayMetrics = new DisplayMetrics();
				display.getMetrics(displayMetrics);
				// This overwrites what getMetrics wrote, so the sizes used are the real display
				// metrics.
				display.getRealMetrics(displayMetrics);

				// Converts pixels to dp by dividing by the density and rounding, e.g. 1080x2280 px
				// at density 3.0 gives 360x760.
				float density  = App.getInstance().getResources().getDisplayMetrics().density;
				int w = Math.round( displayMetrics.widthPixels/density );
				int h = Math.round( displayMetrics.heightPixels/density );

				// Puts the shorter side first so the result does not depend on the current
				// orientation.
				if (w > h){
					res[0] = h;
					res[1] = w;
				}
				else{
					res[0] = w;
					res[1] = h;
				}

				res[2] = displayMetrics.densityDpi;

			} catch (Throwable e) {
			}
 
			// Format is manufacturer;model;WIDTHxHEIGHT;dpi, e.g. "Maker;Phone1;360x760;480".
			deviceInfo = manufacturer + ";" + model + ";" + res[0] + "x" + res[1] + ";"+ res[2];
		}

		return deviceInfo;
	}

	public String getSsoId() {
		if (App.getInstance().getAppIdManager().getUserId() != null)
			return App.getInstance().getAppIdManager().getUserId().ssoId;

		return null;
	}


    public String getUdid() {
		// Uses the user id's udid when there is one, otherwise the static AppIdManager.getUdid().
		if (App.getInstance().getAppIdManager().getUserId() != null)
			return App.getInstance().getAppIdManager().getUserId().udid;

		return AppIdManager.getUdid();

    }

	public String getUserAgent(){
		// The first call registers for tracking changes; after that, onTrackingEnabled and
		// onTrackingDisabled keep the cached value current.
		if (userAgent == null){
			TrackingManager.getInstance().addTrackingListener(this);
			userAgent = buildUserAgent();
		}
		
		return userAgent;
	}
	
	protected String buildUserAgent(){
		String platform = "android";	
		String device = Build.VERSION.RELEASE;
		String bid = App.getInstance().getPackageName();	
		String appID = getApplicationId();
		
		String language = getLanguage();
		String country = getCountry();
					
		// Each of the six fields is followed by a semicolon, and the whole string is then
		// lowercased, e.g. "android;13;org.sample.app;2.1;en;us;".
		String res = String.format("%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;", platform, device, bid, appID, language, country);
		res = res.toLowerCase();
		
		return res;
	}




	/**
	 * Builder.appendQueryParameter adds a value and never replaces one, so each key is added only
	 * when the incoming uri lacks it. If anything throws, the uri is returned with only the
	 * parameters appended before the failure.
	 */
	public Uri appendCommonParams(Uri uri){
		Uri.Builder builder = uri.buildUpon();

		try {
			String udid = getUdid();
			String ssoId =  getSsoId();
			
			String language = getLanguage();
			String country = getCountry();
			String os = Build.VERSION.RELEASE;


			String appId = getAppId();
			String applicationId = App.getInstance().getAppConfig().getApplicationId();

			String deviceVersion = getDeviceInfo();
			String appVersion = getApplicationId();
			String mccmnc = getMccMnc();

			// Added even when the uri already carries p4p_api, which would then appear twice.
			builder.appendQueryParameter("p4p_api", "1");
			if (uri.getQueryParameter("udid") == null)
				builder.appendQueryParameter("udid", udid);

			// The same value goes under both spellings, appid and appId, and each spelling is
			// checked on its own.
			if (appId != null){
			    if (uri.getQueryParameter("appid") == null)
			        builder.appendQueryParameter("appid", appId);
			    if (uri.getQueryParameter("appId") == null)
			        builder.appendQueryParameter("appId", appId);
            }

			if (ssoId != null){
			    if (uri.getQueryParameter("p4pssoId") == null)
			        builder.appendQueryParameter("p4pssoId", ssoId);
			    if (uri.getQueryParameter("p4pSsoId") == null)
			        builder.appendQueryParameter("p4pSsoId", ssoId);
            }

		    if (uri.getQueryParameter("application_id") == null)
		        builder.appendQueryParameter("application_id", applicationId);
		    if (uri.getQueryParameter("applicationId") == null)
		        builder.appendQueryParameter("applicationId", applicationId);

            // android
            if (uri.getQueryParameter("sys") == null)
                builder.appendQueryParameter("sys", "android");
            if (uri.getQueryParameter("os_type") == null)
                builder.appendQueryParameter("os_type", "android");
			if (uri.getQueryParameter("language") == null)
				builder.appendQueryParameter("language", language);
			// Device, country, version and carrier details are sent only while tracking is
			// enabled.
			if (TrackingManager.getInstance().isEnabled()) {
				if (uri.getQueryParameter("os") == null)
					builder.appendQueryParameter("os", os);
				if (uri.getQueryParameter("os_version") == null)
					builder.appendQueryParameter("os_version", os);
				if (uri.getQueryParameter("device_version") == null)
					builder.appendQueryParameter("device_version", deviceVersion);
				if (uri.getQueryParameter("country") == null)
					builder.appendQueryParameter("country", country);
				if (uri.getQueryParameter("app_version") == null)
					builder.appendQueryParameter("app_version", appVersion);
				if (uri.getQueryParameter("app") == null)
					builder.appendQueryParameter("app", appVersion);
				if (uri.getQueryParameter("carrier") == null)
					builder.appendQueryParameter("carrier", mccmnc);
			}


		} catch (Throwable e) {
		}

		return builder.build();
	}

	/**
	 * Puts the same keys as appendCommonParams into the given map, overwriting existing entries,
	 * and returns that same map. Each value is UTF-8 URL-encoded before the first put, so an
	 * exception while encoding, such as a null udid, leaves the map unchanged.
	 */
	public Map<String, String> addCommonParams(Map<String, String> origin){
		try {
			
			String udid = URLEncoder.encode( getUdid(), "utf-8");
			String appId = (getAppId() == null)? null : URLEncoder.encode( getAppId(), "utf-8");
			String ssoId = (getSsoId() == null)? null : URLEncoder.encode( getSsoId(), "utf-8");
			String language = URLEncoder.encode( getLanguage(), "utf-8");
			String country = URLEncoder.encode(getCountry(), "utf-8");
			String sys = URLEncoder.encode( "android", "utf-8");
			String os = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
			String deviceVersion = URLEncoder.encode(getDeviceInfo(), "utf-8");
			String app = URLEncoder.encode(getApplicationId(), "utf-8");
			String carrier = URLEncoder.encode( getMccMnc(), "utf-8");
			String applicationId = URLEncoder.encode( App.getInstance().getAppConfig().getApplicationId(), "utf-8");
			String version = "1";

			origin.put("p4p_api", version);
			origin.put("udid", udid);
			if (appId != null){
			    origin.put("appid", appId);
			    origin.put("appId", appId);
			}
			if (ssoId != null){
                origin.put("p4pssoId", ssoId);
                origin.put("p4pSsoId", ssoId);
            }

			// application id
			origin.put("application_id", applicationId);
			origin.put("applicationId", applicationId);

			origin.put("sys", sys);
			origin.put("os_type", sys);
			origin.put("language", language);
			
			if (TrackingManager.getInstance().isEnabled()) {
				origin.put("os", os);
				origin.put("os_version", os);
				origin.put("device_version", deviceVersion);
				origin.put("country", country);
				origin.put("app_version", app);
				origin.put("app", app);
				origin.put("carrier", carrier);
			}

		} catch (Throwable e) {
		}

		return origin;
	}


}
