/*
 * Bridges the activity's context-available event to Hilt_IntentForwardingActivity.inject(), so
 * fields are injected as soon as the activity has a Context; the Context argument is not used.
 */
package com.obnomex.app.base;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class IntentForwardingContextListener implements OnContextAvailableListener {
    final Hilt_IntentForwardingActivity activity;

    IntentForwardingContextListener(Hilt_IntentForwardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContextAvailable(Context context) {
        this.activity.inject();
    }
}
