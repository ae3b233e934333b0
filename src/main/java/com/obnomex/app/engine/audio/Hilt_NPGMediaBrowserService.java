package com.obnomex.app.engine.audio;

import com.obnomex.audio.content.P4PMediaBrowserService;

import dagger.hilt.android.internal.managers.h_2;
import e.b.c.b_2;

public abstract class Hilt_NPGMediaBrowserService extends P4PMediaBrowserService
    implements b_2 {
  /**
   * Volatile so threads skipping the lock see a fully built manager.
   */
  private volatile h_2 componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_NPGMediaBrowserService() {
  }

  public b_2 componentManager() {
    return getComponentManager();
  }

  protected h_2 createComponentManager() {
    return new h_2(this);
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  protected void inject() {
    // Runs once; this must be an NPGMediaBrowserService or the cast throws.
    if (!injected) {
      injected = true;
      ((MediaBrowserServiceInjector) generatedComponent()).injectService((NPGMediaBrowserService) this);
    }
  }

  @Override
  public void onCreate() {
    // Injected before super.onCreate so the base class already sees injected members.
    inject();
    super.onCreate();
  }

  public final h_2 getComponentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }
}
