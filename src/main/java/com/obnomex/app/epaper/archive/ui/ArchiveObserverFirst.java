package com.obnomex.app.epaper.archive.ui;

import androidx.lifecycle.e0;

import kotlin.q.b.l;

/**
 * Forwards each observed value unchanged to callback, which must not be null.
 */
public final class ArchiveObserverFirst implements e0 {
    public final l callback;

    public ArchiveObserverFirst(l callback) {
        this.callback = callback;
    }

    @Override
    public final void a(Object value) {
        l function = this.callback;
        function.invoke(value);
    }
}
