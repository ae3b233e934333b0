/*
 * Builds an activity-retained component over the singleton component. The builder passes itself
 * in, and each build call creates a fresh AppComponentImpl.
 */
package com.obnomex.app;

/**
 * Builds the activity-retained component (AppComponentImpl) under the singleton component.
 */
final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
    private final ApplicationComponent singletonComponent;

    ActivityRetainedComponentBuilder(ApplicationComponent singletonComponent, ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
    }

    @Override
    public dagger.hilt.android.components.ActivityRetainedComponent build() {
        return new AppComponentImpl(singletonComponent, this);
    }
}
