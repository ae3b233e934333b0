/*
 * Builds and caches the objects that live for one activity-retained scope: a retained lifecycle,
 * an HtmlMediaRepository, a ContentListHolder and an AppStartupManager. Each object is made on
 * demand by a SwitchingProvider that picks its constructor by an integer id. Each
 * SwitchingProvider is wrapped in DoubleCheck.provider, so the first get() builds the object and
 * later calls return that same instance. The application-level component supplies the wider-scoped
 * dependencies. activityComponentBuilder hands this component on to the builders of child activity
 * components.
 */
package com.obnomex.app

import com.obnomex.app.bookmarks.ArticleCallback
import com.obnomex.app.actions.AppStartup
import com.obnomex.app.managers.AppStartupManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.ContentListHolder
import com.obnomex.app.repository.HtmlMediaRepository
import com.obnomex.p4p.core.App
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import app.theme.util.ThemeUtils.createTikXml
import app.theme.util.ThemeUtils.getDefaultDispatcher
import app.theme.util.ThemeUtils.getIoDispatcher
import app.theme.util.ThemeUtils.getNetworkPolicy
import app.theme.util.ThemeUtils.getNpgAccessPolicy

internal class AppComponentImpl(
  private val applicationComponentImpl: ApplicationComponent,
  componentBuilder: ActivityRetainedComponentBuilder
) : ActivityRetainedComponentBase() {
  /**
   * Holds this instance under its own name so that activityComponentBuilder can pass it to child
   * builders.
   */
  private val appComponentImpl: AppComponentImpl = this

  /**
   * Uses id 0. It is typed Any and cast back to ActivityRetainedLifecycle in
   * getActivityRetainedLifecycle, so that cast must match what branch 0 builds.
   */
  private val lifecycleProvider: Provider<Any> = DoubleCheck.provider(SwitchingProvider(applicationComponentImpl, this, 0))

  /**
   * The number given to each SwitchingProvider selects the branch in get(). A wrong number would
   * put an object of another type behind this declared type, and the error would only show where
   * the result is used.
   */
  internal val htmlMediaRepositoryProvider: Provider<HtmlMediaRepository> = DoubleCheck.provider(
      SwitchingProvider(applicationComponentImpl, this, 1)
  )

  internal val contentListHolderProvider: Provider<ContentListHolder> = DoubleCheck.provider(SwitchingProvider(applicationComponentImpl,
      this, 2))

  internal val appStartupManagerProvider: Provider<AppStartupManager> = DoubleCheck.provider(SwitchingProvider(applicationComponentImpl,
      this, 3))

  override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle {
    return lifecycleProvider.get() as ActivityRetainedLifecycle
  }

  override fun activityComponentBuilder(): dagger.hilt.android.internal.builders.ActivityComponentBuilder {
    // Each call returns a new builder, but every builder shares this one component and its cached
    // providers.
    return ActivityComponentBuilder(applicationComponentImpl,
        appComponentImpl, null)
  }

  /**
   * Builds a new object on each get() and keeps no instance itself. Caching comes only from the
   * DoubleCheck wrapper around it.
   */
  private class SwitchingProvider<T>(
    private val applicationComponentImpl: ApplicationComponent,
    appComponentImpl: AppComponentImpl,
    private val id: Int
  ): Provider<T> {
    override fun get(): T {
      // The cast to T is unchecked because of erasure, so a mismatch between an id and its
      // provider's declared type fails at the caller, not here.
      return when (id) {
        0 ->
          ActivityRetainedComponentManager_Lifecycle_Factory.newInstance() as T
        // Gets its parser and both dispatchers from ThemeUtils helpers. Because of the DoubleCheck
        // wrapper, this branch runs at most once per component.
        1 -> HtmlMediaRepository(
          createTikXml(),
          getDefaultDispatcher(),
          getIoDispatcher()

        ) as T
        2 -> ContentListHolder() as T
        // App.get() must already be initialised. The cast throws ClassCastException unless App's
        // browser state is an AppStartup.
        3 -> AppStartupManager(
          ApplicationContextModule_ProvideContextFactory.provideContext(applicationComponentImpl.appModule),
          App.get().appLifecycle as AppStartup,
          getNpgAccessPolicy(),
          App.get().appIdManager,
          getNetworkPolicy(),
          applicationComponentImpl.articleCallbackProvider.get(),
          applicationComponentImpl.applicationScopeProvider.get(),
          applicationComponentImpl.aboRepositoryProvider.get(),
          applicationComponentImpl.deepLinksManagerProvider.get(),
          getDefaultDispatcher(),
          ApplicationComponent.createSettingsStore(applicationComponentImpl)
        ) as T
        else -> throw AssertionError(id)
      }
    }

  }
}
