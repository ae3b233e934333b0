/*
 * Adapts a one-argument Kotlin function to an androidx Observer, forwarding every changed value to
 * it unchanged.
 */
package com.obnomex.app.repository;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionObserver implements Observer {
    public final Function1 function;

    public FunctionObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.function;
        // Checked per delivery, so a null function fails only once a value arrives.
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }
}
