/*
 * Base for NPGMediaBrowserService that lazily builds one Hilt ServiceComponentManager. In onCreate
 * it casts the manager's generated component to MediaBrowserServiceInjector and injects the
 * concrete service, all before the parent service starts.
 */
package com.obnomex.app.engine.audio;

import com.obnomex.audio.content.P4PMediaBrowserService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_NPGMediaBrowserService extends P4PMediaBrowserService
    implements GeneratedComponentManager<Object> {
  /**
   * Volatile, so a manager published under the lock by one thread is seen fully built by others.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_NPGMediaBrowserService() {
  }

  public GeneratedComponentManager<Object> componentManager() {
    return getComponentManager();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  protected void inject() {
    // The flag makes any later call to inject do nothing.
    if (!injected) {
      injected = true;
      ((MediaBrowserServiceInjector) generatedComponent()).injectService((NPGMediaBrowserService) this);
    }
  }

  @Override
  public void onCreate() {
    // Injection runs first so that injected fields are set before the parent's onCreate logic uses
    // them.
    inject();
    super.onCreate();
  }

  public final ServiceComponentManager getComponentManager() {
    // Double-checked locking: the outer check skips the lock once the manager exists, and the
    // inner check stops two racing threads from each creating one.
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
