/*
 * Adapts a Kotlin one-argument function into a LiveData Observer that passes each new value
 * straight to it.
 */
package com.obnomex.app.main.common.tutorial.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class TutorialLiveDataObserver implements Observer {
    public final Function1 callback;

    public TutorialLiveDataObserver(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object value) {
        Function1 target = this.callback;
        int defaultValue = TutorialDialogFragment.DEFAULT_VALUE;
        // The callback's return value is discarded.
        target.invoke(value);
    }
}
