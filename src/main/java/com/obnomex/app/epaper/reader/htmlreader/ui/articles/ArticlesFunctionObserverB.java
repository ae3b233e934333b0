/*
 * Wraps a Kotlin one-argument function as a lifecycle Observer. Each value that onChanged receives
 * is passed straight to it.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.articles;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class ArticlesFunctionObserverB implements Observer {
    public final Function1 callback;

    public ArticlesFunctionObserverB(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.callback;
        // The function's return value is ignored.
        function.invoke(obj);
    }
}
