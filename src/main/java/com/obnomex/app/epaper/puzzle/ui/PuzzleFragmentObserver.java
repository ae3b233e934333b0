/*
 * Wraps a Kotlin single-argument function as an androidx Observer, passing each changed value to
 * the callback and ignoring what it returns.
 */
package com.obnomex.app.epaper.puzzle.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class PuzzleFragmentObserver implements Observer {
    public final Function1 callback;

    public PuzzleFragmentObserver(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object value) {
        this.callback.invoke(value);
    }
}
