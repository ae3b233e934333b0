/*
 * Adapts a Kotlin one-argument function to a LiveData Observer for the bookmarks screen, passing
 * each changed value to it as is.
 */
package com.obnomex.app.online.bookmarks;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BookmarksFragmentObserver implements Observer {
    public final Function1 function;

    public BookmarksFragmentObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.function;
        int i = OnlineBookmarksFragment.DEFAULT_FLAG;
        // Throws if the stored function is null, so a missing callback fails before invoke.
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }
}
