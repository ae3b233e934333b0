package com.obnomex.app;

import android.view.View;

import java.util.Objects;

final class ViewComponentBuilder implements e.b.b.e.b.e_2 {
    private final ApplicationComponent singletonComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponent;

    private final AppComponentImpl activityComponent;

    private View view;

    ViewComponentBuilder(ApplicationComponent singletonComponent,
                         ActivityRetainedComponentImpl activityRetainedComponent,
                         AppComponentImpl activityComponent,
                         ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.activityComponent = activityComponent;
    }

    /**
     * A null view throws NullPointerException here. The builder returns itself so calls can be
     * chained.
     */
    @Override
    public e.b.b.e.b.e_2 a(View view) {
        this.view = Objects.requireNonNull(view);
        return this;
    }

    /**
     * Passes on the view stored by a(), so a() has to be called before build().
     */
    @Override
    public e.b.b.c.e_2 build() {
        d.e.d.a.e(view, View.class);
        return new ViewComponentImpl(singletonComponent, activityRetainedComponent, activityComponent, view);
    }
}
