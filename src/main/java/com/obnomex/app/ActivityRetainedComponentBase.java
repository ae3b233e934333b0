package com.obnomex.app;

/**
 * Groups these interfaces under one abstract type and adds no members itself.
 */
public abstract class ActivityRetainedComponentBase implements e.b.b.c.b_2, dagger.hilt.android.internal.managers.a.a_2,
        dagger.hilt.android.internal.managers.c_2.c_3,
        e.b.c.a {}
