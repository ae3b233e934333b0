/*
 * Hilt base for ArticleFragment that swaps the host context for a component-aware wrapper, lazily
 * builds the fragment's component, routes default ViewModel creation through Hilt's factory, and
 * injects the fragment once. Both onAttach overloads set up the wrapper first and then inject. The
 * wrapper and the injected flag are set once and never reset. The Activity overload therefore
 * refuses a later attach to a different activity, because the kept wrapper would still point at
 * the first one.
 */
package com.obnomex.app.online.article.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.base.BaseFragment;

public abstract class HiltArticleFragment
        extends BaseFragment
        implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    /**
     * Built from the host context on first initialization and kept afterwards; getContext returns
     * it and the Activity onAttach checks it.
     */
    private ContextWrapper componentContext;
    /**
     * Read from the host context together with componentContext; when true, getContext skips its
     * null return and builds the wrapper anyway.
     */
    private boolean disableGetContextFix;
    private final Object componentLock = new Object();
    /**
     * Volatile so a manager published under componentLock is seen by threads that read it without
     * locking.
     */
    private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
    private boolean injected = false;

    /**
     * Acts only while componentContext is null, so later calls keep the first wrapper and flag
     * value.
     */
    private void initializeComponentContext() {
        if (componentContext == null) {
            componentContext = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent()
    {
        // The outer check skips locking once the manager exists; the inner check stops two threads
        // that both saw null from each creating one.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    public Context getContext()
    {
        // Returns null only when there is no host context and disableGetContextFix was never set.
        // Otherwise the wrapped component context is returned.
        if ((super.getContext() == null) && (!disableGetContextFix)) {
            return null;
        }
        // Reached when a host context exists or the flag is true; creates the wrapper on demand if
        // no onAttach has done so yet.
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory()
    {
        // Hands the superclass factory to Hilt's DefaultViewModelFactories, so default ViewModel
        // creation for this fragment goes through Hilt.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject()
    {
        if (!injected) {
            // Set before the component call, so the second onAttach path or any repeat call does
            // not inject again.
            injected = true;
            ((ArticleFragmentInjector) generatedComponent()).injectArticleFragment(
                    (ArticleFragment) this);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Wrapper first, then injection, the same order as the Activity overload.
        initializeComponentContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle)
    {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Views inflated by this fragment get a context wrapped for this fragment rather than the
        // plain inflater context.
        return inflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ContextWrapper contextWrapper = componentContext;
        boolean sameActivity = true;
        // With no wrapper yet the check passes; otherwise the activity behind the wrapper must be
        // the one attaching. Example: attached to A, then to B, the wrapper still resolves to A,
        // so checkState throws.
        if (contextWrapper != null)
        {
            if (dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(contextWrapper) != activity) {
                sameActivity = false;
            }
        }
        dagger.hilt.internal.Preconditions.checkState(sameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }
}
