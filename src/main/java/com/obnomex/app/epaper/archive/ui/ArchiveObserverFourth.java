package com.obnomex.app.epaper.archive.ui;

import androidx.lifecycle.e0;

import kotlin.q.b.l;

/**
 * Hands every observed value straight to callback; callback must be non-null.
 */
public final class ArchiveObserverFourth implements e0 {
    public final l callback;

    public ArchiveObserverFourth(l callback) {
        this.callback = callback;
    }

    @Override
    public final void a(Object value) {
        l function = this.callback;
        function.invoke(value);
    }
}
