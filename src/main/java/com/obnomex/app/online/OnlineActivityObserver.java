/*
 * Adapts a Kotlin one-argument function to a LiveData Observer, passing each changed value to it
 * unchanged.
 */
package com.obnomex.app.online;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class OnlineActivityObserver implements Observer {
    public final Function1 function;

    public OnlineActivityObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.function;
        int i = OnlineActivity.INITIAL_ID;
        // Throws if the stored function is null, so a missing callback fails here rather than at
        // invoke.
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }
}
