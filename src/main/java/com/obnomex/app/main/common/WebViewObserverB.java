package com.obnomex.app.main.common;

import androidx.lifecycle.Observer;

import kotlin.q.b.l;
import kotlin.q.c.k;

/**
 * Passes each observed value unchanged to the stored function; the value itself is never checked
 * here.
 */
public final class WebViewObserverB implements Observer {
    public final l function;

    public WebViewObserverB(l function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        l function = this.function;
        // static read, makes sure WebViewDialogFragment is initialized
        int zero = WebViewDialogFragment.ZERO;
        k.f(function, "$tmp0");
        function.invoke(obj);
    }
}
