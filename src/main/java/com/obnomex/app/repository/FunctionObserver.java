package com.obnomex.app.repository;

import androidx.lifecycle.Observer;

import kotlin.q.b.l;
import kotlin.q.c.k;

/**
 * Passes each observed value, null included, unchanged to the function given at construction.
 */
public final class FunctionObserver implements Observer {
    public final l function;

    public FunctionObserver(l function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        l function = this.function;
        k.f(function, "$tmp0");
        function.invoke(obj);
    }
}
