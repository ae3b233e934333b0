// Stands in for Google Mobile Ads (com.google.android.gms.ads): told whether an ad view's ad loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
