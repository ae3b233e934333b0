/*
 * Adapts a Kotlin one-argument function to an androidx lifecycle Observer, handing each changed
 * value straight to it.
 */
package com.obnomex.app.main.settings.ui;

public final class FunctionObserver implements androidx.lifecycle.Observer {
    public final kotlin.jvm.functions.Function1 function;

    @Override // androidx.lifecycle.Observer
    public final void onChanged(java.lang.Object p0) {
        kotlin.jvm.functions.Function1 localFunction = FunctionObserver.this.function;
        // The return value is dropped, and a null function fails here rather than at construction.
        localFunction.invoke(p0);
    }

    public FunctionObserver(kotlin.jvm.functions.Function1 function) {
        super();
        this.function = function;
    }
}
