/*
 * Forwards the context-available callback to Hilt_OnlineActivity.inject; that activity's
 * constructor registers this, so injection runs when a Context first becomes available.
 */
package com.obnomex.app.online;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class OnlineContextListener implements OnContextAvailableListener {
    final Hilt_OnlineActivity activity;

    OnlineContextListener(Hilt_OnlineActivity hilt_OnlineActivity) {
        this.activity = hilt_OnlineActivity;
    }

    @Override
    public void onContextAvailable(Context context) {
        this.activity.inject();
    }
}
