/*
 * Adapts a Kotlin one-argument function to a LiveData Observer for the article screen, passing
 * each changed value to it as is.
 */
package com.obnomex.app.online.article.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ArticleFragmentErrorObserver implements Observer {
    public final Function1 function;

    public ArticleFragmentErrorObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 function = this.function;
        int i = ArticleFragment.DEFAULT_ARTICLE_INDEX;
        // Throws if the stored function is null, so a missing callback fails before invoke.
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }
}
