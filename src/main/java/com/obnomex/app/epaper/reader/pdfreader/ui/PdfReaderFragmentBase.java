package com.obnomex.app.epaper.reader.pdfreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.obnomex.pdf.engine.PageFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Base for the reader page fragment. inject() assumes every instance is an AdBannerFragment,
 * otherwise the cast throws.
 */
public abstract class PdfReaderFragmentBase extends PageFragment implements GeneratedComponentManager<Object> {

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
     * Builds the wrapper and the flag only once. Later attaches reuse them, so they always reflect
     * the first host.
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
    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    /**
     * Returns the generated Fragment component interface or subinterface for use in {@link
     * #inject()}.
     */
    @Override
    @NonNull
    public final Object generatedComponent() {
        // Double-checked locking on a volatile field creates exactly one manager, visible to all
        // threads once built.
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
     * Returns null after detach unless the flag is set. In that case it keeps returning the
     * wrapper from the first attach.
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
            // The flag flips before injecting, so repeated attach callbacks inject only once, and
            // a thrown injection is not retried.
            injected = true;
            ((PdfReaderFragmentInjector) generatedComponent())
                    .injectPdfReaderFragment(((AdBannerFragment) this));
        }
    }

    /**
     * Throws on reattach to another activity, since the cached wrapper still refers to the first
     * one.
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
