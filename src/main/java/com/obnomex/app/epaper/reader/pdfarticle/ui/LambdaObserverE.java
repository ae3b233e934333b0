/*
 * Bridges a Kotlin lambda to the Observer interface. onChanged hands the value to callback, and
 * the lambda's return value is unused.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class LambdaObserverE implements Observer {

    public LambdaObserverE(Function1 function) {
        this.callback = function;
    }

    public final Function1 callback;

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
