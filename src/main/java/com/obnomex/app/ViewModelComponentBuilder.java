package com.obnomex.app;

import androidx.lifecycle.SavedStateHandle;

import java.util.Objects;

final class ViewModelComponentBuilder implements e.b.b.e.b.f_2 {
    private final ApplicationComponent singletonComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponent;

    private SavedStateHandle savedStateHandle;

    ViewModelComponentBuilder(ApplicationComponent singletonComponent,
                              ActivityRetainedComponentImpl activityRetainedComponent,
                              ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public e.b.b.e.b.f_2 a(SavedStateHandle handle) {
        // Stores the handle. A null handle throws NullPointerException immediately.
        this.savedStateHandle = Objects.requireNonNull(handle);
        return this;
    }

    @Override
    public e.b.b.c.f_2 build() {
        d.e.d.a.e(savedStateHandle, SavedStateHandle.class);
        // The factory receives the handle set by a() and null as its last argument.
        return new ViewModelFactory(singletonComponent, activityRetainedComponent,
                savedStateHandle, null);
    }
}
