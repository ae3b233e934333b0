package com.obnomex.app.main.bookmarks.ui;

import androidx.lifecycle.Observer;

import kotlin.q.b.l;
import kotlin.q.c.k;

/**
 * Passes each observed value unchanged to the stored function; the value itself, null included, is
 * never checked here.
 */
public final class BookmarksObserver implements Observer {
    public final l function;

    public BookmarksObserver(l function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        l function = this.function;
        // static read, makes sure BookmarksFragment is initialized
        int defaultIndex = BookmarksFragment.DEFAULT_INDEX;
        k.f(function, "$tmp0");
        function.invoke(obj);
    }
}
