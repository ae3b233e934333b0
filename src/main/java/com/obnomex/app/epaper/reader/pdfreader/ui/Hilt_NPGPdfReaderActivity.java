/*
 * Gives the PDF reader activity its Hilt activity component and injects it. The constructor
 * registers a context listener that calls inject(). inject() fetches the component, built on first
 * use, and passes the activity to PdfReaderActivityInjector once.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.obnomex.pdf.PdfReaderActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * The activity component is created lazily. Members are injected once, as soon as the context is
 * available.
 */
public abstract class Hilt_NPGPdfReaderActivity extends PdfReaderActivity implements GeneratedComponentManager<Object> {
  /**
   * Volatile so that a thread seeing it non-null also sees the fully built manager, which the
   * check-lock-check in generatedComponent relies on.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  private boolean injectionDone = false;

  Hilt_NPGPdfReaderActivity() {
    super();
    // Injection runs on the context event, so subclass code after super.onCreate already finds its
    // fields filled.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  public final Object generatedComponent() {
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return componentManager.generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    // The flag keeps repeated context events to one injection.
    if (!injectionDone) {
      injectionDone = true;
      ((PdfReaderActivityInjector) generatedComponent()).injectActivity((NPGPdfReaderActivity) this);
    }
  }
}
