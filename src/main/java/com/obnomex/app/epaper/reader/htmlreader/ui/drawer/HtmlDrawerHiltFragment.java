/*
 * Adds Hilt injection and a fragment-bound context on top of SearchBarFragment for
 * HtmlDrawerFragment. The component comes from the inherited generatedComponent. This class wraps
 * the host context once on attach and overrides the inherited inject hook so that it injects once.
 * It hands the wrapper out through getContext and the layout inflater.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.obnomex.app.epaper.drawerui.SearchBarFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

public abstract class HtmlDrawerHiltFragment extends SearchBarFragment {

    private ContextWrapper componentContext;
    private boolean disableGetContextFix;
    /**
     * Guards the inject hook, which both onAttach overloads call.
     */
    private boolean injected = false;

    public HtmlDrawerHiltFragment() {}

    private void initializeComponentContext() {
        if (componentContext == null) {
            // Uses super.getContext to avoid recursing through this class's getContext.
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public Context getContext() {
        // Before the first attach this returns null. Once disableGetContextFix is true, the old wrapper
        // outlives the host context.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return componentContext;
    }

    @Override
    protected void inject() {
        // Throws ClassCastException unless the subclass is HtmlDrawerFragment and the component
        // implements HtmlDrawerComponent.
        if (!injected) {
            injected = true;
            ((HtmlDrawerComponent) generatedComponent()).inject((HtmlDrawerFragment) this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Any existing wrapper must come from this activity, or IllegalStateException is thrown.
        dagger.hilt.internal.Preconditions.checkState(context == null || FragmentComponentManager.findActivity(context) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        // Keeps the first wrapper when one already exists.
        initializeComponentContext();
        inject();
    }

}
