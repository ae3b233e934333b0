/*
 * Builds the view component for one View. It is created with the singleton, activity-retained and
 * activity-level components; view() records the target, and build() checks that requirement and
 * passes all four into a new ViewComponentImpl. A later view() call on the same builder replaces
 * the earlier view.
 */
package com.obnomex.app;

import android.view.View;

import java.util.Objects;

final class ViewComponentBuilder implements dagger.hilt.android.internal.builders.ViewComponentBuilder {
    private final ApplicationComponent singletonComponent;

    private final AppComponentImpl activityRetainedComponent;

    private final FragmentEntryPointImpl activityComponent;

    private View view;

    ViewComponentBuilder(ApplicationComponent singletonComponent,
                         AppComponentImpl activityRetainedComponent,
                         FragmentEntryPointImpl activityComponent,
                         ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.activityComponent = activityComponent;
    }

    @Override
    public dagger.hilt.android.internal.builders.ViewComponentBuilder view(View view) {
        // requireNonNull makes a null view fail here, before build() ever runs.
        this.view = Objects.requireNonNull(view);
        return this;
    }

    /**
     * Passes on the view stored by view(), so view() has to be called before build().
     */
    @Override
    public dagger.hilt.android.components.ViewComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(view, View.class);
        return new ViewComponentImpl(singletonComponent, activityRetainedComponent, activityComponent, view);
    }
}
