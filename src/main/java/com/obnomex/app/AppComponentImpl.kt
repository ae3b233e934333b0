package com.obnomex.app

import com.obnomex.app.bookmarks.ArticleCallback
import com.obnomex.app.engine.policy.NPGAppInitPolicy
import com.obnomex.app.managers.AppStartupManager
import com.obnomex.app.managers.DeepLinksManager
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.ContentListHolder
import com.obnomex.app.repository.HtmlMediaRepository
import com.obnomex.p4p.core.App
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
  private val appComponentImpl: AppComponentImpl = this

  /**
   * Ids 0 to 3 must stay in step with the branches in SwitchingProvider.get(), and each id must
   * match its provider's type.
   */
  private val engineProvider: g.a.a<Any> = e.c.a.b(SwitchingProvider(applicationComponentImpl, this, 0))

  internal val articleParserProvider: g.a.a<HtmlMediaRepository> = e.c.a.b(
      SwitchingProvider(applicationComponentImpl, this, 1)
  )

  internal val sessionProvider: g.a.a<ContentListHolder> = e.c.a.b(SwitchingProvider(applicationComponentImpl,
      this, 2))

  internal val bookmarkManagerProvider: g.a.a<AppStartupManager> = e.c.a.b(SwitchingProvider(applicationComponentImpl,
      this, 3))

  override fun a(): e.b.b.a {
    return engineProvider.get() as e.b.b.a
  }

  override fun b(): e.b.b.e.b.a {
    return ActivityComponentBuilder(applicationComponentImpl,
        appComponentImpl, null)
  }

  /**
   * The as T casts are unchecked. A wrong id-to-type pairing fails later at the caller with
   * ClassCastException, not here.
   */
  private class SwitchingProvider<T>(
    private val applicationComponentImpl: ApplicationComponent,
    appComponentImpl: AppComponentImpl,
    private val id: Int
  ): g.a.a<T> {
    override fun get(): T {
      return when (id) {
        0 ->
          dagger.hilt.android.internal.managers.d_2.a() as T
        1 -> HtmlMediaRepository(
          createTikXml(),
          getDefaultDispatcher(),
          getIoDispatcher()

        ) as T
        2 -> ContentListHolder() as T
        // App.get() must already be initialised. The cast throws ClassCastException unless App's
        // initPolicy is an NPGAppInitPolicy.
        3 -> AppStartupManager(
          e.b.b.e.d.b_2.b(applicationComponentImpl.appModule),
          App.get().initPolicy as NPGAppInitPolicy,
          getNpgAccessPolicy(),
          App.get().userIdPolicy,
          getNetworkPolicy(),
          applicationComponentImpl.epaperDownloadProvider.get() as ArticleCallback,
          applicationComponentImpl.applicationScopeProvider.get() as CoroutineScope,
          applicationComponentImpl.issueSyncProvider.get() as AboRepository,
          applicationComponentImpl.libraryManagerProvider.get() as DeepLinksManager,
          getDefaultDispatcher(),
          ApplicationComponent.createSettingsStore(applicationComponentImpl)
        ) as T
        else -> throw AssertionError(id)
      }
    }

  }
}
