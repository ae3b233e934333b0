/*
 * Hilt base for HtmlResortFragment that injects it and replaces the host context with a
 * fragment-bound wrapper. Attaching wraps the context once and injects once via a component
 * manager created lazily. getContext and inflated views use the wrapper, and ViewModels come from
 * Hilt's fragment factory.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.resorts;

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

public abstract class ResortsHiltFragment extends BaseFragment implements GeneratedComponentManager {

    /**
     * Built lazily under componentLock; volatile makes the unlocked null check see only a finished
     * object.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    private ContextWrapper componentContext;
    /**
     * Taken from the host context when the wrapper is made; it determines getContext's result
     * after detach.
     */
    private boolean disableGetContextFix;
    /**
     * Prevents double injection from the two onAttach overloads.
     */
    private boolean injected = false;

    public ResortsHiltFragment() {}

    private void initializeComponentContext() {
        if (componentContext == null) {
            // Reads super.getContext, since the overridden getContext calls this method and would
            // recurse.
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking so the manager is created only once.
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
        // Before the first attach this returns null. Once disableGetContextFix is true, the earlier
        // wrapper is still returned while the host context is null.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt wraps the framework default factory, so ViewModels for this fragment are made
        // through Hilt.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        // The casts throw ClassCastException unless the subclass is HtmlResortFragment and the
        // component implements ResortsFragmentComponent.
        if (!injected) {
            injected = true;
            ((ResortsFragmentComponent) generatedComponent()).inject((HtmlResortFragment) this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach(Activity) repeats these steps; the null check and flag turn the later pass into
        // a no-op.
        initializeComponentContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper context = this.componentContext;
        // An earlier wrapper must map to this activity, or IllegalStateException is thrown, so
        // attaching to a different activity fails here.
        dagger.hilt.internal.Preconditions.checkState(context == null || FragmentComponentManager.findActivity(context) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }

}
