/*
 * Observer adapter: every onChanged hands the new value straight to the stored Kotlin function,
 * and the function's return value is dropped.
 */
package com.obnomex.app.epaper.puzzle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class PuzzleOverviewObserver implements Observer {
    public final Function1 callback;

    public PuzzleOverviewObserver(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object value) {
        this.callback.invoke(value);
    }
}
