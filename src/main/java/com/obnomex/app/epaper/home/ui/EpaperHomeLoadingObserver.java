/*
 * Forwards every value observed through onChanged to the wrapped Function1, ignoring its return
 * value; null values are passed through too.
 */
package com.obnomex.app.epaper.home.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class EpaperHomeLoadingObserver implements Observer {
    public final Function1 callback;

    public EpaperHomeLoadingObserver(Function1 function) {
        this.callback = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 callback = this.callback;
        callback.invoke(obj);
    }
}
