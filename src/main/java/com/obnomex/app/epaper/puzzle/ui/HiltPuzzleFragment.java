/*
 * Abstract fragment base that attaches a dependency-injection component to the fragment lifecycle.
 * On attach it wraps the host context, then injects the concrete PuzzleFragment through
 * PuzzleFragmentInjector. getContext returns that wrapper, the layout inflater is cloned over a
 * wrapper bound to this fragment, and view models come from a factory layered over the default
 * one.
 */
package com.obnomex.app.epaper.puzzle.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.base.BaseFragment;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class HiltPuzzleFragment extends BaseFragment implements GeneratedComponentManager<Object> {
    private ContextWrapper componentContext;
    /**
     * volatile so that the double-checked creation in generatedComponent hands other threads a
     * fully built manager.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;
    /**
     * Stays false until initializeComponentContext first runs, so before attach getContext returns
     * null whenever the base context is null.
     */
    private boolean disableGetContextFix = false;

    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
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
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return this.componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        if (this.injected) {
            return;
        }
        // Set before injecting: both onAttach overloads call inject, so the flag keeps the members
        // from being injected a second time.
        this.injected = true;
        ((PuzzleFragmentInjector) generatedComponent()).injectPuzzleFragment((PuzzleFragment) this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater onGetLayoutInflater = super.onGetLayoutInflater(bundle);
        // Views inflated through this clone get a context bound to this fragment, not just to the
        // host activity.
        return onGetLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(onGetLayoutInflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // Fails when a wrapper already exists for another activity, as with a fragment reattached
        // to a new host. The old wrapper is never replaced, since initializeComponentContext only
        // fills a null field.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }
}
