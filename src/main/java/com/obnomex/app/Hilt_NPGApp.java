package com.obnomex.app;

import com.obnomex.p4p.core.App;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base for NPGApp: holds the singleton component and injects the application once, before
 * App.onCreate builds the app's singletons (NPGApp's create* methods read injected fields).
 */
public abstract class Hilt_NPGApp extends App implements GeneratedComponentManagerHolder {
    private boolean injected = false;

    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
            () -> new ApplicationComponent(new ApplicationContextModule(Hilt_NPGApp.this)));

    @Override
    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager.generatedComponent();
    }

    @Override
    public void onCreate() {
        inject();
        super.onCreate();
    }

    protected void inject() {
        if (!injected) {
            injected = true;
            ((AppInjector) generatedComponent()).injectApp((NPGApp) this);
        }
    }
}
