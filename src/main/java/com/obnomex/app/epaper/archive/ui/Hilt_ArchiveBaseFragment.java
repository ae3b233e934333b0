/*
 * Hilt base for ArchiveFragment. On attach it wraps the host context in a component-aware
 * ContextWrapper, then injects the fragment through ArchiveFragmentInjector using a lazily created
 * FragmentComponentManager. getContext and onGetLayoutInflater hand out wrapped contexts so
 * lookups and inflated views reach the fragment's component. Both onAttach overloads follow the
 * same wrapper-then-inject order, and the guards turn a repeated call into a no-op.
 */
package com.obnomex.app.epaper.archive.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.base.BaseFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_ArchiveBaseFragment extends BaseFragment
    implements GeneratedComponentManager<Object> {
  private ContextWrapper contextWrapper;

  /**
   * When true, getContext keeps returning the earlier wrapper after the base context is gone,
   * instead of null.
   */
  private boolean disableGetContextFix;

  private volatile FragmentComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  /**
   * The wrapper is built only once, so later attaches reuse the one tied to the first host
   * context.
   */
  private void initializeComponentContext() {
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final Object generatedComponent() {
    // Double-checked locking on the volatile field, so concurrent first calls create a single
    // manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new FragmentComponentManager(this);
        }
      }
    }
    return componentManager.generatedComponent();
  }

  @Override
  public Context getContext() {
    // Example: once detached, super.getContext() is null; with the flag false this returns null,
    // and with it true it falls through to the old wrapper.
    if (super.getContext() == null && !disableGetContextFix) {
      return null;
    }
    initializeComponentContext();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Default ViewModel creation goes through Hilt's fragment factory, which wraps the parent's
    // factory.
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this,super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    // This guard keeps injection to one time even when both onAttach overloads run for the same
    // attach.
    if (!injected) {
      injected = true;
      ((ArchiveFragmentInjector) generatedComponent()).injectFragment((ArchiveFragment) this);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    initializeComponentContext();
    inject();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater baseLayoutInflater = super.onGetLayoutInflater(savedInstanceState);
    // The clone is built on a wrapper of the base inflater, so views inflated for this fragment
    // can reach its component through their context.
    return baseLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(baseLayoutInflater, this));
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrappedContext = contextWrapper;
    // A wrapper left from an earlier attach must resolve to this same activity; otherwise the
    // check throws rather than reuse another activity's component.
    dagger.hilt.internal.Preconditions.checkState(wrappedContext == null
        || FragmentComponentManager.findActivity(wrappedContext) == activity, "onAttach called multiple times with different Context! Hilt "
        + "Fragments should not be retained.");
    initializeComponentContext();
    inject();
  }
}
