/*
 * Hilt base for OnlineBookmarksFragment that wraps the host context for its component, creates the
 * FragmentComponentManager lazily under a lock, and sends default ViewModel creation through Hilt.
 * Either onAttach overload builds the wrapper and then injects once. The wrapper is never
 * replaced, so the Activity overload requires every attach to use the activity first wrapped.
 */
package com.obnomex.app.online.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.base.BaseFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

public abstract class HiltOnlineBookmarksFragment extends BaseFragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    /**
     * Created once from the host context; returned by getContext and compared against the activity
     * in onAttach.
     */
    private ContextWrapper componentContext;
    /**
     * Captured with the wrapper; when true, getContext builds and returns the wrapper even with no
     * host context.
     */
    private boolean disableGetContextFix;
    private final Object componentLock = new Object();
    /**
     * Volatile so a manager created under componentLock is visible to unlocked reads.
     */
    private volatile FragmentComponentManager componentManager;
    private boolean injected = false;

    /**
     * Does nothing once the wrapper exists, so the first host context and flag value stay in
     * effect.
     */
    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // The outer check avoids locking after creation; the inner check keeps racing threads from
        // building two managers.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override
    public Context getContext() {
        // Returns null only when there is no host context and disableGetContextFix is false.
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        }
        // Builds the wrapper lazily if getContext runs before any onAttach.
        initializeComponentContext();
        return this.componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's fragment factory wraps the superclass default, so default-created view models
        // come from Hilt.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        if (!this.injected) {
            // Flag set before injecting, so the other onAttach path and any repeat call skip
            // injection.
            this.injected = true;
            ((OnlineBookmarksInjector) generatedComponent()).injectOnlineBookmarksFragment((OnlineBookmarksFragment) this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Wrapper set up before injection, in the same order as the Activity overload.
        initializeComponentContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Inflated views receive a context wrapped for this fragment instead of the plain inflater
        // context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Passes on the first attach (no wrapper yet) or when the wrapper's activity is this one.
        // Example: attached to A and later to B, the wrapper still finds A, so the check throws.
        dagger.hilt.internal.Preconditions.checkState(this.componentContext == null || FragmentComponentManager.findActivity(this.componentContext) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }
}
