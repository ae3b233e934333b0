/*
 * Adapts a Kotlin one-argument function to a LiveData Observer. Each change passes the new value
 * unchanged to callback and ignores the result.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class LambdaObserver implements Observer {

    public LambdaObserver(Function1 function) {
        this.callback = function;
    }

    public final Function1 callback;

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
