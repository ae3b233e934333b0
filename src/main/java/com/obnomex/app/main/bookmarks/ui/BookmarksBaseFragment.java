/*
 * Adds Hilt injection to a bookmarks fragment: on attach it wraps the host context once, lazily
 * builds the fragment's component, and injects the fragment a single time. getContext, the layout
 * inflater and the default ViewModel factory are all routed through Hilt so views and view models
 * see the component. inject casts this instance to BookmarksFragment, so any subclass must be that
 * type or injection throws.
 */
package com.obnomex.app.main.bookmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.base.BaseFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

public abstract class BookmarksBaseFragment extends BaseFragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    private ContextWrapper componentContext;
    private final Object componentLock = new Object();
    /**
     * Volatile so the double-checked locking in generatedComponent sees a fully built manager
     * without taking the lock on every call.
     */
    private volatile FragmentComponentManager componentManager;
    /**
     * Guards inject so that when both onAttach overloads run for one attach, the fragment is
     * injected only once.
     */
    private boolean injected = false;
    private boolean disableGetContextFix;

    // wraps the fragment's context once so that injection uses the component context
    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the outer check skips the lock once built, and the inner check
        // stops two threads that both saw null from each creating a manager.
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
        // Returns null only when there is no host context and disableGetContextFix is false. Otherwise
        // it returns the first wrapper built, even after the host context changes.
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return this.componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the inherited factory so view models requested by this fragment are created
        // through Hilt.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        if (!this.injected) {
            this.injected = true;
            ((BookmarksFragmentInjector) generatedComponent()).injectBookmarksFragment((BookmarksFragment) this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Clones the inflater in a Hilt wrapper so views inflated through it get this fragment's
        // component context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // Fails if the wrapper was already built for another activity, since the wrapper is only
        // ever created once and would keep pointing at the first host.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }
}
