package com.obnomex.app.epaper;

import androidx.lifecycle.e0;

import kotlin.q.b.l;

/**
 * Passes each observed value to the callback; a null callback throws NullPointerException.
 */
public final class FunctionObserver implements e0 {
    public final l callback;

    public FunctionObserver(l callback) {
        this.callback = callback;
    }

    @Override
    public final void a(Object obj) {
        l function = this.callback;
        function.invoke(obj);
    }
}
