/*
 * Injects each activity type by assigning its fields directly from the singleton component's
 * providers. It also hands out fragment, view and view-model component builders that carry this
 * component along with its two parents. Several inject methods begin with injectNPGActivity, so
 * the shared trackingManager field is set the same way, and then add their own fields.
 * getHiltInternalFactoryFactory assembles the default view-model factory from the application, the
 * set of view-model keys and a view-model component builder.
 */
package com.obnomex.app;

import android.app.Activity;

import androidx.lifecycle.SavedStateHandle;

import com.obnomex.app.base.IntentForwardingActivity;
import com.obnomex.app.base.NPGActivity;
import com.obnomex.app.epaper.EpaperActivity;
import com.obnomex.app.epaper.reader.htmlreader.ui.NPGHtmlReaderActivity;
import com.obnomex.app.epaper.reader.pdfarticle.ui.NPGPdfArticleViewActivity;
import com.obnomex.app.epaper.reader.pdfreader.ui.NPGPdfReaderActivity;
import com.obnomex.app.main.onboarding.ui.OnBoardingActivity;
import com.obnomex.app.main.splash.SplashActivity;
import com.obnomex.app.online.OnlineActivity;
import com.obnomex.p4p.core.App;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;

/**
 * Activity-level component: injects the activities and builds the fragment and view components
 * under it. Like ActivityComponentImpl, it writes straight into the targets' fields.
 */
final class FragmentEntryPointImpl extends FragmentEntryPointBase {
    private final ApplicationComponent singletonComponent;

    private final AppComponentImpl activityRetainedComponent;

    /**
     * Points at this instance, so the fragment and view builders receive the activity-level
     * component itself.
     */
    private final FragmentEntryPointImpl activityComponent = this;

    FragmentEntryPointImpl(ApplicationComponent singletonComponent,
                           AppComponentImpl activityRetainedComponent,
                           Activity activity) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    /**
     * The view model keys are the class names ViewModelFactory maps.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // A new ViewModelFactory with an empty SavedStateHandle is built only to read the key set
        // of its view-model map. Each call creates all three arguments afresh.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
                ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonComponent.appModule),
                new ViewModelFactory(singletonComponent, activityRetainedComponent, new SavedStateHandle()).getHiltViewModelMap().keySet(),
                new ViewModelComponentBuilder(singletonComponent, activityRetainedComponent, null));
    }

    @Override
    public dagger.hilt.android.internal.builders.FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentComponentBuilder(singletonComponent, activityRetainedComponent, activityComponent, null);
    }

    @Override
    public dagger.hilt.android.internal.builders.ViewComponentBuilder viewComponentBuilder() {
        return new ViewComponentBuilder(singletonComponent, activityRetainedComponent, activityComponent, null);
    }

    @Override
    public void injectNPGActivity(NPGActivity activity) {
        activity.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void injectIntentForwardingActivity(IntentForwardingActivity activity) {
        // This activity gets the deep-link and activity managers only; no trackingManager is
        // assigned here.
        activity.deepLinksManager = singletonComponent.deepLinksManagerProvider.get();
        activity.activitiesManager = singletonComponent.activityTrackerProvider.get();
    }

    @Override
    public void injectActivity(EpaperActivity activity) {
        injectNPGActivity(activity);
    }

    @Override
    public void injectNPGHtmlReaderActivity(NPGHtmlReaderActivity activity) {
        injectNPGActivity(activity);
        // Comes from App.get() rather than from the component, so the App instance must exist when
        // this activity is injected.
        activity.p4pTracking = App.get().getAppTracker();
    }

    @Override
    public void inject(NPGPdfArticleViewActivity activity) {
        // Sets trackingManager directly instead of calling injectNPGActivity, using the same
        // provider that method uses.
        activity.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void injectActivity(NPGPdfReaderActivity activity) {
        // Like the article view, this assigns its fields directly, and adds the consent manager
        // from managerCoordinatorProvider.
        activity.consentManager = singletonComponent.managerCoordinatorProvider.get();
        activity.trackingManager = singletonComponent.analyticsTrackerProvider.get();
    }

    @Override
    public void inject(OnBoardingActivity activity) {
        injectNPGActivity(activity);
    }

    @Override
    public void injectSplashActivity(SplashActivity activity) {
        injectNPGActivity(activity);
        // The consent manager is assigned after the shared field set by injectNPGActivity.
        activity.consentManager = singletonComponent.managerCoordinatorProvider.get();
    }

    @Override
    public void injectOnlineActivity(OnlineActivity activity) {
        injectNPGActivity(activity);
    }
}
