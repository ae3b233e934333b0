/*
 * Builds the view-model component for one SavedStateHandle. savedStateHandle() stores a non-null
 * handle; build() checks that it was set, then returns a ViewModelFactory made from the singleton
 * and activity-retained components and the handle. ViewModelFactory must therefore be a
 * ViewModelComponent.
 */
package com.obnomex.app;

import androidx.lifecycle.SavedStateHandle;

import java.util.Objects;

final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
    private final ApplicationComponent singletonComponent;

    private final AppComponentImpl activityRetainedComponent;

    private SavedStateHandle savedStateHandle;

    ViewModelComponentBuilder(ApplicationComponent singletonComponent,
                              AppComponentImpl activityRetainedComponent,
                              ComponentHolder componentHolder) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public dagger.hilt.android.internal.builders.ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
        this.savedStateHandle = Objects.requireNonNull(handle);
        return this;
    }

    @Override
    public dagger.hilt.android.components.ViewModelComponent build() {
        // Without a prior savedStateHandle() call this check throws instead of returning a
        // component.
        dagger.internal.Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
        // The factory receives the handle set by savedStateHandle().
        return new ViewModelFactory(singletonComponent, activityRetainedComponent,
                savedStateHandle);
    }
}
