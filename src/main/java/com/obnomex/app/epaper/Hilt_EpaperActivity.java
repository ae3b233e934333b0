package com.obnomex.app.epaper;

import com.obnomex.app.main.base.MainActivity;

public abstract class Hilt_EpaperActivity extends MainActivity {

  private boolean injected2 = false;

  Hilt_EpaperActivity() {
    super();
    // Registered at construction so injection runs as soon as the activity's context is available.
    addOnContextAvailableListener(new ActivityContextListener(this));
  }

  @Override
  protected void inject() {
    if (!injected2) {
      injected2 = true;
      ((EpaperActivityInjector) generatedComponent()).injectActivity((EpaperActivity) this);
    }
  }

}
