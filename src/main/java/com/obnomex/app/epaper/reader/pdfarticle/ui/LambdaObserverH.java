/*
 * Turns a Function1 into an Observer. Changes are delivered to callback unchanged, one invocation
 * per change, and its result is discarded.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class LambdaObserverH implements Observer {

    public LambdaObserverH(Function1 function) {
        this.callback = function;
    }

    public final Function1 callback;

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
