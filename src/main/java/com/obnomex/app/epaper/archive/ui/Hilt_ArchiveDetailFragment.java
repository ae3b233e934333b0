/*
 * Hilt base for SettingsDialog, built on AnimatedDialogFragment. Attaching creates a
 * component-aware ContextWrapper around the host context and then injects the dialog once through
 * ArchiveDetailInjector, using a FragmentComponentManager created on first use. The wrapped
 * context is returned from getContext and used to clone the layout inflater, so views see the
 * dialog's component. The cast in inject means the concrete subclass must be SettingsDialog.
 */
package com.obnomex.app.epaper.archive.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.app.util.animdialog.AnimatedDialogFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_ArchiveDetailFragment extends AnimatedDialogFragment
    implements GeneratedComponentManager<Object> {
  private ContextWrapper contextWrapper;

  /**
   * Decides what getContext returns while detached: the stale wrapper when true, null when false.
   */
  private boolean disableGetContextFix;

  private volatile FragmentComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  /**
   * Only the first call creates the wrapper; later ones keep it, so it stays bound to the first
   * host context.
   */
  private void initializeComponentContext() {
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      disableGetContextFix = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final Object generatedComponent() {
    // Lazy creation under a lock with a second check inside, so racing threads still end up
    // sharing one manager.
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
    // Example: after detach, super.getContext() is null, so a false flag yields null and a true
    // flag returns the wrapper from the last attach.
    if (super.getContext() == null && !disableGetContextFix) {
      return null;
    }
    initializeComponentContext();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hilt's fragment factory serves injectable ViewModels and delegates the rest to the parent's
    // default factory.
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this,super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    // The flag keeps injection to a single pass per instance, whichever onAttach overload runs
    // first.
    if (!injected) {
      injected = true;
      ((ArchiveDetailInjector) generatedComponent()).injectDetail((SettingsDialog) this);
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
    // The layout inflater is re-cloned around a component wrapper, so inflated views resolve Hilt
    // dependencies from this dialog.
    return baseLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(baseLayoutInflater, this));
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrappedContext = contextWrapper;
    // A reattach is accepted only if the existing wrapper belongs to the same activity; a
    // different activity makes the precondition throw.
    dagger.hilt.internal.Preconditions.checkState(wrappedContext == null
        || FragmentComponentManager.findActivity(wrappedContext) == activity, "onAttach called multiple times with different Context! Hilt "
        + "Fragments should not be retained.");
    initializeComponentContext();
    inject();
  }
}
