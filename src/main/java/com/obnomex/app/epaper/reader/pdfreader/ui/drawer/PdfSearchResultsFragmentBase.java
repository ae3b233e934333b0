package com.obnomex.app.epaper.reader.pdfreader.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.epaper.drawerui.SearchResultsFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

/**
 * Base for the search results fragment. inject() assumes every instance is a
 * PdfSearchResultsFragment.
 */
public abstract class PdfSearchResultsFragmentBase extends SearchResultsFragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {

    /** The ContextWrapper for the Hilt component. */
    private ContextWrapper componentContext;

    /** A boolean to determine whether or not the getContext() fix should be disabled. */
    private boolean disableGetContextFix;

    /** The manager for the Hilt component. */
    private volatile FragmentComponentManager componentManager;

    /** A lock for the component manager, to be used for double-check locking. */
    private final Object componentManagerLock = new Object();

    /** A flag which is set to true when inject is called for the once. */
    private boolean injected = false;

    /**
     * Creates the wrapper and the flag on the first call only. Later attaches never replace them.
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

    /**
     * Returns the generated Fragment component interface or subinterface for use in {@link
     * #inject()}.
     */
    @Override
    public final Object generatedComponent() {
        // Double-checked locking. The volatile field ensures one manager, fully constructed before
        // other threads see it.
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
     * After detach, returns null unless the flag is set. Then the first attach's wrapper is
     * returned.
     */
    @CallSuper
    @Nullable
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
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    /**
     * Called once to perform field injection for the fragment. This method should only be called
     * by the fragment internals.
     */
    protected void inject() {
        if (!injected) {
            // Set before injecting, so duplicate attach callbacks do nothing, and a thrown
            // injection is not repeated.
            injected = true;
            ((PdfSearchResultsFragmentInjector) generatedComponent())
                    .injectSearchResultsFragment(((PdfSearchResultsFragment) this));
        }
    }

    /**
     * Throws if reattached to a different activity, since the cached wrapper still points to the
     * first.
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
     * Both overloads can fire for one attach, and only the first one injects.
     */
    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

}
