/*
 * Lets a Kotlin function act as an Observer. The changed value goes straight to callback, and
 * whatever callback returns is ignored.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class LambdaObserverC implements Observer {

    public LambdaObserverC(Function1 function) {
        this.callback = function;
    }

    public final Function1 callback;

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        function.invoke(obj);
    }
}
