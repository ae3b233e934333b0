package com.obnomex.app.epaper.reader.pdfreader.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.epaper.drawerui.SearchBarFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

/**
 * Adds context wrapping and once-only injection to the search bar fragment. Injection relies on
 * the inherited generatedComponent().
 */
public abstract class PdfDrawerFragmentBase extends SearchBarFragment {

    /** The ContextWrapper for the Hilt component. */
    private ContextWrapper componentContext;

    /** A boolean to determine whether or not the getContext() fix should be disabled. */
    private boolean disableGetContextFix;

    /** A flag which is set to true when inject is called for the once. */
    private boolean injected = false;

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

    @Nullable
    @Override
    public Context getContext() {
        // Returns null after detach unless the flag is set. Then the wrapper from the first attach
        // is returned.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return componentContext;
    }

    /**
     * The casts assume the component implements PdfDrawerFragmentInjector and this is a
     * PdfDrawerFragment. Either mismatch throws ClassCastException.
     */
    @Override
    protected void inject() {
        if (!injected) {
            // Set first, so that both attach overloads, or a re-entry, inject only once.
            injected = true;
            ((PdfDrawerFragmentInjector) generatedComponent())
                    .injectDrawerFragment(((PdfDrawerFragment) this));
        }
    }

    /**
     * Rejects reattach to a different activity, because the wrapper is created once and kept.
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

    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }


}
