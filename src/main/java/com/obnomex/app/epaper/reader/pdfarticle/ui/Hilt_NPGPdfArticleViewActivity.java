/*
 * Base activity that connects Hilt member injection to PdfArticleViewActivity. The constructor
 * registers a ContextAvailableListener, so inject runs once a context exists. inject builds the
 * activity component lazily and uses it, as an ActivityInjector, to fill this activity as an
 * NPGPdfArticleViewActivity.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.pdf.PdfArticleViewActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_NPGPdfArticleViewActivity extends PdfArticleViewActivity implements GeneratedComponentManager<Object> {
  /**
   * Created on the first generatedComponent call with double-checked locking. It is volatile so
   * other threads see the fully built manager.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  // Ensures members are injected only once.
  private boolean injectionDone = false;

  Hilt_NPGPdfArticleViewActivity() {
    super();
    addOnContextAvailableListener(new ContextAvailableListener(this));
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
    if (!injectionDone) {
      // Set before injecting, so a repeated context callback cannot inject twice. The cast needs
      // this to be an NPGPdfArticleViewActivity.
      injectionDone = true;
      ((ActivityInjector) generatedComponent()).inject((NPGPdfArticleViewActivity) this);
    }
  }
}
