// Stands in for Google Mobile Ads (com.google.android.gms.ads.admanager): a banner ad view. There is
// no ad server here: a valid request (an ad unit id and a size) loads a plain placeholder of the
// first size, labelled "Anzeige"; the view keeps the request it was asked with; an invalid one fails with the SDK's invalid-request error. The
// result reaches the listener on the main thread, held back while the view is paused.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public final class AdManagerAdView extends FrameLayout {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;
    private boolean paused;
    private Runnable pendingResult;
    private AdManagerAdRequest request;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        this.request = request;
        if (TextUtils.isEmpty(adUnitId) || adSizes.length == 0) {
            deliver(() -> {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                            "Invalid request: " + (TextUtils.isEmpty(adUnitId) ? "no ad unit id" : "no ad size"),
                            "com.google.android.gms.ads"));
                }
            });
            return;
        }
        AdSize size = adSizes[0];
        deliver(() -> {
            float density = getResources().getDisplayMetrics().density;
            TextView ad = new TextView(getContext());
            ad.setText("Anzeige");
            ad.setGravity(Gravity.CENTER);
            ad.setBackgroundColor(Color.LTGRAY);
            ad.setTextColor(Color.DKGRAY);
            removeAllViews();
            addView(ad, new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density), Gravity.CENTER));
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pendingResult != null) {
            deliver(pendingResult);
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        pendingResult = null;
        adListener = null;
        removeAllViews();
    }

    private void deliver(Runnable result) {
        pendingResult = result;
        handler.post(() -> {
            if (!paused && pendingResult == result) {
                pendingResult = null;
                result.run();
            }
        });
    }
}
