/*
 * Observer that delegates each change to a stored Function1. It passes the value through as
 * received and discards the function's result.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class LambdaObserverD implements Observer {

    public LambdaObserverD(Function1 function) {
        this.callback = function;
    }

    public final Function1 callback;

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
