/*
 * Hooks Dagger Hilt injection into NPGActivity on top of P4PBaseActivity. The constructor
 * registers NPGContextListener, whose callback runs inject() once a Context is available. inject()
 * fetches the component through generatedComponent(), which builds a single
 * ActivityComponentManager on first call, and casts it to NPGComponent to inject the activity.
 * ViewModels default to Hilt's activity factory over the superclass factory.
 */
package com.obnomex.app.base;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.p4p.core.P4PBaseActivity;

public abstract class Hilt_NPGActivity extends P4PBaseActivity implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    /**
     * Volatile so a reader outside the lock never sees a half-built manager.
     */
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    Hilt_NPGActivity() {
        addOnContextAvailableListener(new NPGContextListener(this));
    }

    @Override
    public final Object generatedComponent() {
        // Lazily create the component manager (double-checked locking)
        if (this.componentManager == null) {
            synchronized(this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        // Checked and set before injecting, so repeated calls do nothing.
        if (!this.injected) {
            this.injected = true;
            ((NPGComponent)this.generatedComponent()).injectNPGActivity((NPGActivity)this);
        }
    }
}
