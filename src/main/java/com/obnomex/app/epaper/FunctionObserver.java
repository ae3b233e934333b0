/*
 * Adapts a Kotlin one-argument function to a LiveData Observer. Each changed value goes to the
 * function unchanged, and its return value is ignored.
 */
package com.obnomex.app.epaper;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class FunctionObserver implements Observer {
    public final Function1 callback;

    public FunctionObserver(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
