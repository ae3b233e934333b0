/*
 * Wraps a one-argument Kotlin function as an androidx Observer so each observed value is forwarded
 * directly to it, with the function's return value discarded.
 */
package com.obnomex.app.main.bookmarks.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BookmarksObserverC implements Observer {
    public final Function1 function;

    public BookmarksObserverC(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.function;
        // static read, makes sure BookmarksFragment is initialized
        int defaultIndex = BookmarksFragment.DEFAULT_INDEX;
        // A null function is caught here, when a value is delivered, rather than in the
        // constructor.
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }
}
