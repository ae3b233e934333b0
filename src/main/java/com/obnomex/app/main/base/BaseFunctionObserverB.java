package com.obnomex.app.main.base;

import androidx.lifecycle.Observer;

import kotlin.q.b.l;
import kotlin.q.c.k;

/**
 * Passes each observed value unchanged to the stored function; the value itself is never checked
 * here.
 */
public final class BaseFunctionObserverB implements Observer {
    public final l function;

    public BaseFunctionObserverB(l function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        l function = this.function;
        // static read, makes sure MainActivity is initialized
        int noFlags = MainActivity.NO_FLAGS;
        k.f(function, "$tmp0");
        function.invoke(obj);
    }
}
