package com.obnomex.app.main.common.base;

import androidx.lifecycle.Observer;

import kotlin.q.b.l;
import kotlin.q.c.k;

/**
 * Passes each observed value unchanged to the stored function; the value itself, null included, is
 * never checked here.
 */
public final class HiltObserverB implements Observer {
    public final l function;

    public HiltObserverB(l function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        l function = this.function;
        // static read, makes sure FontSizeDialog is initialized
        int defaultFlags = FontSizeDialog.DEFAULT_FLAGS;
        k.f(function, "$tmp0");
        function.invoke(obj);
    }
}
