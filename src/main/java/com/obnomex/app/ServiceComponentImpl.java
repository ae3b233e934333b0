/*
 * Service component that fills the media browser service's fields. The tracking manager and
 * application scope come from singleton providers, and the IO and main-immediate dispatchers come
 * from static ThemeUtils getters, so only the first two depend on the component passed in.
 */
package com.obnomex.app;

import android.app.Service;

import com.obnomex.app.engine.audio.NPGMediaBrowserService;

import app.theme.util.ThemeUtils;

final class ServiceComponentImpl extends ServiceComponentBase {
    private final ApplicationComponent singletonComponent;

    ServiceComponentImpl(ApplicationComponent singletonComponent, Service service) {
        this.singletonComponent = singletonComponent;
    }

    @Override
    public void injectService(NPGMediaBrowserService NPGMediaBrowserService) {
        NPGMediaBrowserService.trackingManager = singletonComponent.analyticsTrackerProvider.get();
        NPGMediaBrowserService.externalScope = singletonComponent.applicationScopeProvider.get();
        NPGMediaBrowserService.ioDispatcher = ThemeUtils.getIoDispatcher();
        NPGMediaBrowserService.mainDispatcher = ThemeUtils.getMainImmediateDispatcher();
    }
}
