/*
 * The constructor registers a context-available listener, so the activity is injected through
 * EpaperActivityInjector once its context is ready. The injected flag blocks any repeat injection.
 */
package com.obnomex.app.epaper;

import com.obnomex.app.main.base.MainActivity;

public abstract class Hilt_EpaperActivity extends MainActivity {

  private boolean injected = false;

  Hilt_EpaperActivity() {
    super();
    addOnContextAvailableListener(new ActivityContextListener(this));
  }

  @Override
  protected void inject() {
    if (!injected) {
      injected = true;
      ((EpaperActivityInjector) generatedComponent()).injectActivity((EpaperActivity) this);
    }
  }

}
