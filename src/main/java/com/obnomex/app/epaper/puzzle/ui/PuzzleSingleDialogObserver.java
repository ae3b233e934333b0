/*
 * Bridges a Kotlin Function1 to the lifecycle Observer interface, so each emitted value is
 * forwarded unchanged to the callback, whose result is discarded.
 */
package com.obnomex.app.epaper.puzzle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class PuzzleSingleDialogObserver implements Observer {
    public final Function1 callback;

    public PuzzleSingleDialogObserver(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object value) {
        this.callback.invoke(value);
    }
}
