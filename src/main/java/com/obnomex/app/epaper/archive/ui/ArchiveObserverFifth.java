/*
 * LiveData Observer that forwards each emitted value, as an untyped Object, to the Kotlin function
 * given at construction and discards the function's result.
 */
package com.obnomex.app.epaper.archive.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class ArchiveObserverFifth implements Observer {
    public final Function1 callback;

    public ArchiveObserverFifth(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object value) {
        Function1 function = this.callback;
        function.invoke(value);
    }
}
