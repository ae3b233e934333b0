/*
 * Injects OnlineActivity's dependencies once: the constructor registers a context listener that
 * calls inject, and the flag guards repeats.
 */
package com.obnomex.app.online;

import com.obnomex.app.main.base.MainActivity;

public abstract class Hilt_OnlineActivity extends MainActivity {
    private boolean injected = false;

    Hilt_OnlineActivity() {
        addOnContextAvailableListener(new OnlineContextListener(this));
    }

    @Override
    protected void inject() {
        if (!injected) {
            // Set before the component call, so any later call is a no-op.
            injected = true;
            ((OnlineInjector) generatedComponent()).injectOnlineActivity((OnlineActivity) this);
        }
    }
}
