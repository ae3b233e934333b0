/*
 * Onboarding activity base that runs member injection once, as soon as its context becomes
 * available.
 */
package com.obnomex.app.main.onboarding.ui;

import com.obnomex.app.base.NPGActivity;

public abstract class Hilt_OnBoardingActivity extends NPGActivity {
    private boolean injected;

    Hilt_OnBoardingActivity() {
        injected = false;
        // Hooks injection to the context-available callback, so subclasses need not call inject()
        // themselves.
        addOnContextAvailableListener(new HiltActivityContextListener(this));
    }

    @Override
    protected void inject() {
        if (!injected) {
            // Set first, so later callbacks skip the injector.
            injected = true;
            ((OnBoardingActivityInjector) generatedComponent()).inject((OnBoardingActivity) this);
        }
    }
}
