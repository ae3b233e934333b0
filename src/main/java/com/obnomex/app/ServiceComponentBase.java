package com.obnomex.app;

/**
 * Abstract type that joins the media browser service injector with two other interfaces.
 */
public abstract class ServiceComponentBase implements com.obnomex.app.engine.audio.MediaBrowserServiceInjector, e.b.b.c.d_2,
        e.b.c.a {}
