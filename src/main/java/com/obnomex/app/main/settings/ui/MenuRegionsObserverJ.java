/*
 * Wraps a Kotlin one-argument function as an androidx lifecycle Observer, so each changed value is
 * passed directly to that function.
 */
package com.obnomex.app.main.settings.ui;

public final class MenuRegionsObserverJ implements androidx.lifecycle.Observer {
    public final kotlin.jvm.functions.Function1 function;

    @Override // androidx.lifecycle.Observer
    public final void onChanged(java.lang.Object p0) {
        kotlin.jvm.functions.Function1 localFunction = MenuRegionsObserverJ.this.function;
        // The function's result is ignored, and a null function fails here rather than in the
        // constructor.
        localFunction.invoke(p0);
    }

    public MenuRegionsObserverJ(kotlin.jvm.functions.Function1 function) {
        super();
        this.function = function;
    }
}
