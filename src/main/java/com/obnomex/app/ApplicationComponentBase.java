/*
 * Singleton-level component type: it joins AppInjector with Hilt entry points for the fragment
 * context fix and for building activity-retained and service components.
 */
package com.obnomex.app;

public abstract class ApplicationComponentBase implements AppInjector, dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent {}
