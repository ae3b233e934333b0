/*
 * Observer backed by a Kotlin function. Each onChanged invokes callback with the new value and
 * ignores what the function returns.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class LambdaObserverG implements Observer {

    public LambdaObserverG(Function1 function) {
        this.callback = function;
    }

    public final Function1 callback;

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
