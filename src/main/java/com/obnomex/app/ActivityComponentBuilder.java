/*
 * Collects the Activity for one activity-level component and builds a FragmentEntryPointImpl from
 * it and the two enclosing components given at construction. Each build call makes a new
 * component.
 */
package com.obnomex.app;

import android.app.Activity;

import java.util.Objects;

/**
 * Builds the activity component (FragmentEntryPointImpl) for one activity.
 */
final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
    private final ApplicationComponent singletonComponent;
    private final AppComponentImpl activityRetainedComponent;
    private Activity activity;

    ActivityComponentBuilder(ApplicationComponent singletonComponent,
                             AppComponentImpl activityRetainedComponent,
                             ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public dagger.hilt.android.internal.builders.ActivityComponentBuilder activity(Activity activity) {
        // Null is rejected here, and build throws if this setter was never called, so activity
        // must be set before build.
        this.activity = Objects.requireNonNull(activity);
        return this;
    }

    @Override
    public dagger.hilt.android.components.ActivityComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new FragmentEntryPointImpl(singletonComponent, activityRetainedComponent, activity);
    }
}
