// Stands in for Google Mobile Ads (com.google.android.gms.ads.admanager): an ad request with its
// custom targeting.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

/**
 * The builder's targeting bundle is copied when the request is built, so later addCustomTargeting
 * calls leave requests already built unchanged; the timeout defaults to 60000 ms.
 */
public final class AdManagerAdRequest {
    private final Bundle customTargeting;
    private final int httpTimeoutMillis;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = new Bundle(builder.customTargeting);
        httpTimeoutMillis = builder.httpTimeoutMillis;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public int getHttpTimeoutMillis() {
        return httpTimeoutMillis;
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();
        private int httpTimeoutMillis = 60000;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder setHttpTimeoutMillis(int httpTimeoutMillis) {
            this.httpTimeoutMillis = httpTimeoutMillis;
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
