package com.obnomex.app;

/**
 * Joins AppInjector with the other listed interfaces and declares no members itself.
 */
public abstract class ApplicationComponentBase implements AppInjector, e.b.b.d.a,
        dagger.hilt.android.internal.managers.c_2.a,
        dagger.hilt.android.internal.managers.h_2.a,
        e.b.c.a {}
