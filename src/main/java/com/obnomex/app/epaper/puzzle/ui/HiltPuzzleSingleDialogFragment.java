/*
 * Abstract DialogFragment base for PuzzleSingleDialogFragment that injects its members through
 * PuzzleSingleDialogFragmentInjector. A context wrapper built on first attach or getContext is
 * shared by getContext and injection. Inflation uses a clone tied to this fragment, and view
 * models come from a factory layered over the default one. Construction is package-private, so
 * subclasses live in this package.
 */
package com.obnomex.app.epaper.puzzle.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class HiltPuzzleSingleDialogFragment extends DialogFragment implements GeneratedComponentManager<Object> {
    private ContextWrapper componentContext;
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;
    private boolean disableGetContextFix = false;

    HiltPuzzleSingleDialogFragment() {
    }

    /**
     * Passes a content layout resource id to DialogFragment, which inflates it as the fragment's
     * view.
     */
    HiltPuzzleSingleDialogFragment(int i) {
        super(i);
    }

    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // Checked once without the lock and again inside it, so concurrent first callers still
        // build a single FragmentComponentManager.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override
    public Context getContext() {
        // disableGetContextFix is only set in initializeComponentContext, so until then an
        // unattached or detached fragment gets null here.
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return this.componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        if (this.injected) {
            return;
        }
        // The flag is set before injection. onAttach(Context) and onAttach(Activity) both reach
        // this method, and only the first call injects.
        this.injected = true;
        ((PuzzleSingleDialogFragmentInjector) generatedComponent()).injectPuzzleSingleDialogFragment((PuzzleSingleDialogFragment) this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        ContextWrapper contextWrapper = this.componentContext;
        // The existing wrapper must belong to this same activity. Reattaching to another host
        // fails here, because initializeComponentContext would keep the old wrapper.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        inject();
    }
}
