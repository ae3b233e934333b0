/*
 * Turns a Kotlin one-argument function into a LiveData Observer that calls it with each changed
 * value and discards what it returns.
 */
package com.obnomex.app.base;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class ObjectObserverC implements Observer {
    public final Function1 function;

    public ObjectObserverC(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object p0) {
        this.function.invoke(p0);
    }
}
