/*
 * Provides Hilt injection for SollazoBlockerFragment. When the fragment attaches, it creates one
 * context wrapper around the host context and then injects through SollazoBlockerInjector. That
 * injector is the component from a FragmentComponentManager, created lazily under a lock. Once
 * attached, getContext and the inflater return contexts wrapped for the fragment component, so
 * inflated views and lookups resolve there. Default ViewModel creation goes through Hilt's
 * fragment factory.
 */
package com.obnomex.app.epaper.home.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.attrs.DateUtils;

import com.obnomex.app.base.BaseFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class SollazoBlockerFragmentBase extends BaseFragment implements GeneratedComponentManager<Object> {
    private ContextWrapper componentContext;
    private boolean disableGetContextFix;
    private volatile FragmentComponentManager componentManager;
    private final Object lock;
    private boolean injected;

    /**
     * Provide the implementation to initialize the ComponentContext.
     */
    private void initializeComponentContext() {
        // Runs its body only while no wrapper exists, so the flag is computed once, from the first
        // attached context.
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = DateUtils.isAppContext(super.getContext());
        }
    }

    public SollazoBlockerFragmentBase() {
        injected = false;
        lock = new Object();
    }

    @Override
    public final Object generatedComponent() {
        // The volatile field with a second check inside the lock ensures only one manager is ever
        // created, even if threads race here.
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null)
                    componentManager = new FragmentComponentManager(this);
            }
        }
        return componentManager.generatedComponent();
    }

    protected void inject() {
        // Throws ClassCastException unless this instance is a SollazoBlockerFragment.
        if (!injected) {
            // Marked before the call, so repeated attach callbacks leave this a no-op.
            injected = true;
            ((SollazoBlockerInjector) generatedComponent()).injectSollazoBlocker((SollazoBlockerFragment) this);
        }
    }

    @Override
    public Context getContext() {
        // With no base context, this returns null unless the flag was set at first attach; in that
        // case it returns the earlier wrapper.
        if (super.getContext() == null && !disableGetContextFix)
            return null;
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // The clone uses a context wrapped around the inflater, so views inflated through it see
        // the fragment component.
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DateUtils.checkState(
                componentContext == null || FragmentComponentManager.findActivity(componentContext) == activity,  "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }

}
