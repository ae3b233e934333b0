/*
 * Lets a Kotlin function observe changes: each value given to onChanged is handed, untouched, to
 * the stored function, whose return value is dropped.
 */
package com.obnomex.app.main.base;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BaseFunctionObserverC implements Observer {
    public final Function1 function;

    public BaseFunctionObserverC(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.function;
        // static read, makes sure MainActivity is initialized
        int noFlags = MainActivity.NO_FLAGS;
        // A null function is not rejected at construction; it fails here when the first value is
        // delivered.
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }
}
