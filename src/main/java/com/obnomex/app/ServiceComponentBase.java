/*
 * Service-level component type joining the media browser service injector with Hilt's
 * ServiceComponent.
 */
package com.obnomex.app;

public abstract class ServiceComponentBase implements com.obnomex.app.engine.audio.MediaBrowserServiceInjector, dagger.hilt.android.components.ServiceComponent,
        dagger.hilt.internal.GeneratedComponent {}
