package com.obnomex.app.epaper.tmgs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.obnomex.p4p.tmgs.TMGSSearchFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

/**
 * Base for the search fragment. inject() assumes every instance is an NPGTMGSSearchFragment,
 * otherwise the cast throws.
 */
public abstract class TmgsSearchFragmentBase extends TMGSSearchFragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {

    /** The ContextWrapper for the Hilt component. */
    private ContextWrapper componentContext;

    /** A boolean to determine whether or not the getContext() fix should be disabled. */
    private boolean disableGetContextFix;

    /** The manager for the Hilt component. */
    private volatile FragmentComponentManager componentManager;

    /** A lock for the component manager, to be used for double-check locking. */
    private final Object componentManagerLock = new Object();

    /** A flag to make sure we inject only once */
    private boolean injected = false;

    /**
     * Only the first call builds the wrapper and reads the flag. Later attaches reuse both.
     */
    private void initializeComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Provides this fragment a cloned inflater whose context has access to the Hilt component.
     */
    @Override
    @NonNull
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    /** Returns the component manager of this fragment. */
    public dagger.hilt.internal.GeneratedComponentManager<Object> componentManager() {
        return lazyComponentManager();
    }

    /**
     * Creates the component manager of this fragment.
     */
    @NonNull
    protected FragmentComponentManager createComponentManager() {
        // Called at most once, through lazyComponentManager(). Subclasses may override it to
        // supply another manager.
        return new FragmentComponentManager(/* fragment= */ this);
    }

    /**
     * Returns the generated Fragment component interface or subinterface for use in {@link
     * #inject()}.
     */
    @NonNull
    @Override
    public final Object generatedComponent() {
        return lazyComponentManager().generatedComponent();
    }

    @CallSuper
    @Nullable
    @Override
    public Context getContext() {
        // After detach, returns null unless the flag is set. Then the wrapper from the first
        // attach is returned.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    /**
     * Double-checked locking. The volatile field and the lock yield one manager per fragment,
     * safely visible across threads.
     */
    public final FragmentComponentManager lazyComponentManager() {
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Called once to perform field injection for the fragment. This method should only be called
     * by the fragment internals.
     */
    protected void inject() {
        if (!injected) {
            // The flag is set before the call, so a second attach overload or a re-entry skips
            // injection, and failures are not retried.
            injected = true;
            ((TmgsSearchFragmentInjector) generatedComponent())
                    .injectNPGTMGSSearchFragment(((NPGTMGSSearchFragment) this));
        }
    }

    /**
     * Throws on reattach to a different activity, because the cached wrapper still refers to the
     * first one.
     */
    @CallSuper
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the componentContext is either not set or correct.
        dagger.hilt.internal.Preconditions.checkState(/* expression= */ componentContext == null ||
                        FragmentComponentManager.findActivity(componentContext) == activity,
                /* errorMessage= */ "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        initializeComponentContext();
        inject();
    }

    /**
     * Both overloads can run for one attach, and the injected flag makes the later call a no-op.
     */
    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

}
