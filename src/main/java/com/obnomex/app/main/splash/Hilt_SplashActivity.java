/*
 * Injects SplashActivity's dependencies once: the constructor registers a context listener that
 * calls inject, and the flag guards repeats.
 */
package com.obnomex.app.main.splash;

import com.obnomex.app.base.NPGActivity;

public abstract class Hilt_SplashActivity extends NPGActivity {
    private boolean injected = false;

    Hilt_SplashActivity() {
        addOnContextAvailableListener(new SplashContextListener(this));
    }

    @Override
    protected void inject() {
        if (!injected) {
            // Set before the component call, so any later call is a no-op.
            injected = true;
            ((SplashInjector) generatedComponent()).injectSplashActivity((SplashActivity) this);
        }
    }
}
