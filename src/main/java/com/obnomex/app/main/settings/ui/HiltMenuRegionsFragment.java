/*
 * Gives the MenuRegionsFragment subclass Hilt injection. Either onAttach overload builds a wrapped
 * component context once. Then inject() casts the lazily built component to MenuRegionsInjector
 * and runs it a single time, even when both overloads fire. getContext and the layout inflater
 * return that wrapped context, and view models come from Hilt's fragment factory.
 */
package com.obnomex.app.main.settings.ui;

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

public abstract class HiltMenuRegionsFragment
        extends BaseFragment implements GeneratedComponentManager<Object> {

    /**
     * Volatile so that a thread skipping the lock still sees a fully built manager, which is
     * created at most once.
     */
    private volatile FragmentComponentManager componentManager;

    private final Object componentManagerLock = new Object();

    private ContextWrapper componentContext;

    /**
     * False until initializeComponentContext runs, so before then a missing host context makes
     * getContext return null.
     */
    private boolean disableGetContextFix;

    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    /**
     * Only the first call does work. Later calls keep the first wrapper and flag, even if the host
     * context has changed.
     */
    private void initializeComponentContext() {
        if (componentContext == null) {
            Context parentContext = super.getContext();
            componentContext = FragmentComponentManager.createContextWrapper(parentContext, this);
            disableGetContextFix = DateUtils.isGetContextFixDisabled(parentContext);
        }
    }

    @Override
    public Context getContext() {
        // Without a host context, returns null unless the get-context fix is disabled.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        // A null host reaches this point only when the flag is true, for example after detach,
        // where the cached wrapper is returned.
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(
                this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrappedContext = componentContext;
        // Passes on first attach, when no wrapper exists yet, or when the wrapper's activity is
        // this activity. Re-attaching to activity B after A fails the condition.
        DateUtils.checkState(
                wrappedContext == null
                        || FragmentComponentManager.findActivity(wrappedContext) == activity,
                "onAttach called multiple times with different Context! "
                        + "Hilt Fragments should not be retained."
        );
        initializeComponentContext();
        inject();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

    /**
     * Returns a clone of the base {@code LayoutInflater} bound to a context wrapped for this fragment.
     */
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    /**
     * Injects this fragment through the generated component, only once.
     */
    protected void inject() {
        if (!injected) {
            // Set before the call, so a nested inject() made during injection returns at once.
            injected = true;
            ((MenuRegionsInjector) generatedComponent()).inject((MenuRegionsFragment) this);
        }
    }

    private boolean injected = false;
}
