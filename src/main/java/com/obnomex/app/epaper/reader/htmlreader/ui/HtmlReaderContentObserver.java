/*
 * Lifecycle Observer that delegates every value change to a Kotlin function, forwarding the value
 * as is and discarding the callback's return value.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class HtmlReaderContentObserver implements Observer {
    public final Function1 callback;

    public HtmlReaderContentObserver(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object value) {
        this.callback.invoke(value);
    }
}
