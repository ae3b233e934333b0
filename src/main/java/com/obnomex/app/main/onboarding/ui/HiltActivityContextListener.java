/*
 * Context-available callback that starts member injection of the onboarding activity it was built
 * with.
 */
package com.obnomex.app.main.onboarding.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class HiltActivityContextListener implements OnContextAvailableListener {
    final Hilt_OnBoardingActivity activity;

    HiltActivityContextListener(Hilt_OnBoardingActivity injectableActivity) {
        this.activity = injectableActivity;
    }

    @Override
    public void onContextAvailable(Context context) {
        // Repeated callbacks do no harm, because inject() guards itself with its injected flag.
        this.activity.inject();
    }
}
