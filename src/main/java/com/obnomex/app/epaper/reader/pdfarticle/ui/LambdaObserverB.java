/*
 * Wraps a Function1 as an Observer. Every onChanged call forwards the emitted value to callback,
 * and the function's return value is dropped.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class LambdaObserverB implements Observer {

    public LambdaObserverB(Function1 function) {
        this.callback = function;
    }

    public final Function1 callback;

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
