/*
 * Abstract fragment base for PuzzleOverviewFragment that ties a dependency-injection component to
 * attach. The first onAttach builds a wrapper around the host context and injects the subclass
 * once via PuzzleOverviewFragmentInjector. getContext then hands out that wrapper, inflation uses
 * a clone bound to this fragment, and view models are created through a factory wrapping the
 * default one.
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

public abstract class HiltPuzzleOverviewFragment extends BaseFragment implements GeneratedComponentManager<Object> {
    private ContextWrapper componentContext;
    /**
     * Read without the lock on the fast path, so it must be volatile for the double-checked
     * creation below to publish a finished manager.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;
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
        // A null base context means the fragment is not attached, so null is returned instead of a
        // wrapper around null, unless the flag captured at first attach disables that.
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
        // Marked before the call, so a repeat from the other onAttach overload returns early. The
        // cast fails unless the concrete class is PuzzleOverviewFragment.
        this.injected = true;
        ((PuzzleOverviewFragmentInjector) generatedComponent()).injectPuzzleOverviewFragment((PuzzleOverviewFragment) this);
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
        return onGetLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(onGetLayoutInflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // A wrapper whose activity differs from the new host means this instance outlived its
        // first activity. The check fails there rather than keep the stale wrapper.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }
}
