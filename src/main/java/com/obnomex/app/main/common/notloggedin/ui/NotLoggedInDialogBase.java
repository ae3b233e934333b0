/*
 * Sets up Hilt injection for a bottom-sheet dialog fragment. On attach it wraps the host context,
 * lazily builds a per-fragment component manager and injects the NotLoggedInDialogFragment
 * subclass once. getContext and onGetLayoutInflater hand out the wrapped context so that lookups
 * and inflated views reach this fragment's component. The view-model factory is routed through
 * Hilt. Both onAttach overloads create the component context before injecting, because injection
 * resolves the component through this fragment.
 */
package com.obnomex.app.main.common.notloggedin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.attrs.DateUtils;
import com.obnomex.app.base.ThemedBottomSheetFragment;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class NotLoggedInDialogBase extends ThemedBottomSheetFragment implements GeneratedComponentManager<Object> {
    /**
     * Created on the first attach and kept for the fragment's lifetime, so a later attach reuses
     * it and must come from the same activity.
     */
    private ContextWrapper componentContext;

    private boolean disableGetContextFix;

    private volatile FragmentComponentManager componentManager;

    private final Object componentLock = new Object();

    private boolean injected = false;

    private void initializeComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = DateUtils.isGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking on the volatile field lets concurrent first calls share one
        // manager instead of each building its own.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    public Context getContext() {
        // Before any attach, the flag is still false, so a detached fragment reports null instead
        // of building a wrapper around a null context.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        // AndroidX can run both onAttach overloads during one attach, so this flag keeps injection
        // to a single pass. Both casts throw ClassCastException if the component or the subclass
        // is of another type.
        if (!injected) {
            injected = true;
            ((NotLoggedInDialogInjector) generatedComponent())
                    .inject((NotLoggedInDialogFragment) this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrappedContext = componentContext;
        // A fragment that already has a context must be attached to the same activity again.
        DateUtils.checkState(
                wrappedContext == null || FragmentComponentManager.findActivity(wrappedContext) == activity,
                "onAttach called multiple times with different Context! "
                        + "Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
        // Clones the inflater over a wrapper of itself so that views inflated for this fragment
        // see its component.
        return result.cloneInContext(FragmentComponentManager.createContextWrapper(result, this));
    }


}
