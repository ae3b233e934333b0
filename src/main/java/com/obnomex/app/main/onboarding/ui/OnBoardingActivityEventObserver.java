/*
 * Adapts a Kotlin one-argument function to an androidx Observer for the onboarding activity.
 */
package com.obnomex.app.main.onboarding.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Forwards each observed value to the wrapped function.
public final class OnBoardingActivityEventObserver implements Observer {
    public final Function1 callback;

    public OnBoardingActivityEventObserver(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object obj) {
        Function1 tmp0 = this.callback;
        int i = OnBoardingActivity.INITIAL_VALUE;
        // The callback is checked on each change, not at construction, so a null function fails at
        // the first emitted value.
        Intrinsics.checkNotNullParameter(tmp0, "$tmp0");
        tmp0.invoke(obj);
    }
}
