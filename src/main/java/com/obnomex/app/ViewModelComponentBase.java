/*
 * View-model component type joining Hilt's ViewModelComponent with the view-model factories entry
 * point.
 */
package com.obnomex.app;

public abstract class ViewModelComponentBase implements dagger.hilt.android.components.ViewModelComponent, dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint,
        dagger.hilt.internal.GeneratedComponent {}
