/*
 * Turns the stored Kotlin function into an Observer callback: every onChanged value goes straight
 * to invoke, with no type check, and the result is dropped.
 */
package com.obnomex.app.epaper.archive.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class ArchiveObserverFourth implements Observer {
    public final Function1 callback;

    public ArchiveObserverFourth(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object value) {
        Function1 function = this.callback;
        function.invoke(value);
    }
}
