/*
 * Collects the Fragment for one fragment-level component and builds an ActivityComponentImpl from
 * it plus the singleton, activity-retained and activity-level components given at construction.
 */
package com.obnomex.app;

import androidx.fragment.app.Fragment;

import java.util.Objects;

/**
 * Builds the fragment component (ActivityComponentImpl) for one fragment.
 */
final class FragmentComponentBuilder implements dagger.hilt.android.internal.builders.FragmentComponentBuilder {
    private final ApplicationComponent singletonComponent;
    private final AppComponentImpl activityRetainedComponent;
    private final FragmentEntryPointImpl activityComponent;
    private Fragment fragment;

    FragmentComponentBuilder(ApplicationComponent singletonComponent,
                             AppComponentImpl activityRetainedComponent,
                             FragmentEntryPointImpl activityComponent,
                             ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.activityComponent = activityComponent;
    }

    @Override
    public dagger.hilt.android.internal.builders.FragmentComponentBuilder fragment(Fragment fragment) {
        // Null is rejected here, and build throws if fragment was never called.
        this.fragment = Objects.requireNonNull(fragment);
        return this;
    }

    @Override
    public dagger.hilt.android.components.FragmentComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(fragment, Fragment.class);
        // A new component is created on each build; it receives references to the same three
        // enclosing components this builder holds.
        return new ActivityComponentImpl(singletonComponent, activityRetainedComponent, activityComponent, fragment);
    }
}
