package com.obnomex.app;

/**
 * Abstract type with no members of its own. Only the listed interfaces define it.
 */
public abstract class ViewModelComponentBase implements e.b.b.c.f_2, e.b.b.e.c.b_2.b_3,
        e.b.c.a {}
