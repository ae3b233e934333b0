/*
 * Hooks Dagger Hilt injection into IntentForwardingActivity. The constructor registers a listener
 * whose callback runs inject() once a Context is available. inject() takes the component from
 * generatedComponent(), which builds one ActivityComponentManager on first use, and hands the
 * activity to IntentForwardingComponent. ViewModels default to Hilt's activity factory, which
 * wraps the superclass factory.
 */
package com.obnomex.app.base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

public abstract class Hilt_IntentForwardingActivity extends AppCompatActivity implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    /**
     * Volatile so that the unlocked null check in generatedComponent() sees a fully published
     * manager set by another thread.
     */
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    Hilt_IntentForwardingActivity() {
        addOnContextAvailableListener(new IntentForwardingContextListener( this));
    }

    @Override
    public final Object generatedComponent() {
        // Lazily create the component manager (double-checked locking)
        if (this.componentManager == null) {
            synchronized(this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new dagger.hilt.android.internal.managers.ActivityComponentManager( this);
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
        // The flag is checked and set before injecting, so injection runs at most once even if the
        // context listener fires again.
        if (!this.injected) {
            this.injected = true;
            ((IntentForwardingComponent)this.generatedComponent()).injectIntentForwardingActivity((IntentForwardingActivity)this);
        }
    }
}
