/*
 * Forwards the context-available callback to Hilt_SplashActivity.inject; that activity's
 * constructor registers this, so injection runs when a Context first becomes available.
 */
package com.obnomex.app.main.splash;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class SplashContextListener implements OnContextAvailableListener {
    final Hilt_SplashActivity activity;

    SplashContextListener(Hilt_SplashActivity hilt_SplashActivity) {
        this.activity = hilt_SplashActivity;
    }

    @Override
    public void onContextAvailable(Context context) {
        this.activity.inject();
    }
}
