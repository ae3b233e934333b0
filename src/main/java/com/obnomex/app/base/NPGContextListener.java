/*
 * Forwards the context-available callback to Hilt_NPGActivity.inject(), so the activity's fields
 * are injected once it has a Context; the Context argument is ignored.
 */
package com.obnomex.app.base;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class NPGContextListener implements OnContextAvailableListener {
    final Hilt_NPGActivity activity;

    NPGContextListener(Hilt_NPGActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContextAvailable(Context context) {
        this.activity.inject();
    }
}
