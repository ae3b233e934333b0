/*
 * Ties a fragment to dependency injection. On attach it wraps the host context and then injects
 * members once, through the component from generatedComponent(). That wrapper is what getContext()
 * returns and what inflated views receive, and view models come from a factory wrapped around the
 * superclass one.
 */
package com.obnomex.app.main.onboarding.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.base.BaseFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.Preconditions;

public abstract class HiltOnBoardingLoginFragment extends BaseFragment implements GeneratedComponentManager<Object> {
    /**
     * Made on the first attach or getContext() call and then kept; onAttach(Activity) compares the
     * activity it wraps with any new host.
     */
    private ContextWrapper componentContext;
    private final Object componentLock;
    /**
     * Read only when componentContext is first built; true lets getContext() keep returning the
     * stored wrapper after detach.
     */
    private boolean disableGetContextFix;
    private volatile FragmentComponentManager componentManager;
    /**
     * Set before the injector call, so inject() does its work at most once per instance, even if
     * that call throws.
     */
    private boolean injected;

    public HiltOnBoardingLoginFragment() {
        this.componentLock = new Object();
        injected = false;
    }

    private void initializeComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the outer test skips the lock once a manager exists, and the
        // inner test stops two threads that both saw null from each building one; volatile makes
        // the published manager fully visible.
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
        if (!injected) {
            injected = true;
            ((OnBoardingLoginFragmentInjector) generatedComponent()).inject((OnBoardingLoginFragment) this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both overloads may run during one attach; the null check and the injected flag turn the
        // repeat into a no-op.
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
        // On the first attach the stored wrapper is null and the check passes; later, a different
        // activity makes checkState throw IllegalStateException.
        ContextWrapper contextWrapper = componentContext;
        // The fragment must not be re-attached to a different activity.
        Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }
}
