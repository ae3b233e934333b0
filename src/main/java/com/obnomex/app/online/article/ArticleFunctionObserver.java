/*
 * Wraps a Kotlin one-argument function as a LiveData Observer, so each changed value goes straight
 * to that function.
 */
package com.obnomex.app.online.article;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ArticleFunctionObserver implements Observer {
    public final Function1 function;

    public ArticleFunctionObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.function;
        // Throws when the stored function is null instead of invoking it.
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }
}
