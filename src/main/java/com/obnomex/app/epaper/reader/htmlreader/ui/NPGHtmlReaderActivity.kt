/*
 * Hosts the HTML e-paper reader: onCreate inflates the layout, picks the navigation start screen
 * from saved state and the "articleId" extra, then observes view-model events. Those events drive
 * navigation, open or close the side drawer, open articles, start the media browser service once
 * an audio resolver exists, and handle playback and mobile-data warnings. Lifecycle hooks pair up:
 * the media callback is registered in onStart and released in onStop, and the audio receiver is
 * released in onPause. onResume asks for audio items again if the resolver is ready. Playback
 * stops only when the activity is finishing.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.obnomex.app.binding.HtmlReaderBinding
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import com.obnomex.app.engine.audio.device.requestAudioItems
import com.obnomex.app.engine.audio.device.unregisterContentReceiver
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlDrawerViewModel
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.audio.content.P4PAudioItemContentResolver
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.audio.gui.MobileDataUsageDialog
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.AppTracker
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class NPGHtmlReaderActivity : Hilt_NPGHtmlReaderActivity() {

  @Inject
  lateinit var p4pTracking: AppTracker

  private val viewModel: HtmlReaderViewModel by viewModels()
  private val drawerViewModel: HtmlDrawerViewModel by viewModels()

  private lateinit var binding: HtmlReaderBinding

  /**
   * Lazy, so the lookup runs on first use, after setContentView in onCreate has created the host
   * view.
   */
  override val navHostFragment: NavHostFragment by lazy {
    findNavHostFragment(R.id.html_nav_host_fragment)
  }

  private val navController: NavController by lazy {
    findNavController(R.id.html_nav_host_fragment)
  }

  private fun closeDrawer() {
    binding.drawerLayout.closeDrawer(GravityCompat.END)
  }

  // Drawer events carry an article to open, a Boolean to close the drawer or Unit to open it
  private fun handleEvent(event: CountedEvent<*>) {
    // Event contents of any other type, including null, match no branch and are ignored.
    when (val content = event.takeValue()) {
      is DrawerArticle -> {
        viewModel.openArticle((content as HtmlArticle).id)
        // Posting defers closing the drawer until after the current message, so it runs after the
        // open-article call has been made.
        binding.root.post { closeDrawer() }
      }
      is Boolean -> closeDrawer()
      is Unit -> binding.drawerLayout.openDrawer(GravityCompat.END)
    }
  }

  override fun onBackPressed() {
    // Back closes an open drawer first and leaves the activity only when the drawer is already
    // closed.
    if (binding.drawerLayout.isDrawerOpen(GravityCompat.END))
      closeDrawer()
    else
      super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = HtmlReaderBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // A missing extra becomes an empty string, which the start-destination choice below treats as
    // "no article".
    val articleId = intent.extras?.getString("articleId").orEmpty()

    navController.apply {
      val inflater = navInflater
      val graph = inflater.inflate(R.navigation.graph_html_reader)

      // For example, a first launch with articleId "a1" starts at fragment_articles. A first
      // launch without the extra starts at fragment_resorts, and so does any recreation from saved
      // state, whatever the extra holds.
      graph.setStartDestination(when {
        savedInstanceState != null -> R.id.fragment_resorts
        articleId.isNotEmpty() -> R.id.fragment_articles
        else -> R.id.fragment_resorts
      })

      // The article id, possibly empty, goes to the start destination under the key from
      // R.string.key_article_id.
      setGraph(graph, bundleOf(getString(R.string.key_article_id) to articleId))
    }

    viewModel.apply {
      onNavigationEvent.observe(this@NPGHtmlReaderActivity,
        Observer { event ->
          event?.let { handleNavigationEvent(it, navController, navHostFragment) }
          // The drawer is closed after every navigation event, even a null one.
          closeDrawer()
        })

      onOpenDrawer.observe(this@NPGHtmlReaderActivity,
        Observer { event -> handleEvent(event) })

      // Drawer overlay changes and article clicks share handleEvent with onOpenDrawer, so each
      // content type is handled the same way whatever its source.
      drawerViewModel.apply {
        overlayVisible.observe(this@NPGHtmlReaderActivity,
          Observer { event -> handleEvent(event) })
        articleClicks.observe(this@NPGHtmlReaderActivity,
          Observer { event -> handleEvent(event) })
      }

      onAudioResolverReady.observe(this@NPGHtmlReaderActivity,
        Observer { b: Boolean ->
          if (b) {
            // The service starts only on a true value and only if a resolver is actually present.
            viewModel.audioContentResolver?.also {
              startMediaService(it)
            }
          }
        })

      onArticlePlay.observe(this@NPGHtmlReaderActivity,
        Observer {
          it.takeValue()?.let {
            val item = it.first
            val extras = it.second
            // This does nothing if no media controller is attached to this activity.
            MediaControllerCompat.getMediaController(this@NPGHtmlReaderActivity)?.transportControls
              ?.playFromMediaId(item.mediaId, extras)
          }
        })

      onMobileDataUsageDetected.observe(this@NPGHtmlReaderActivity,
        Observer {
          it.takeValue()?.let { bundle ->
            val dialog = MobileDataUsageDialog().apply { arguments = bundle }
            dialog.show(supportFragmentManager, "playerMobileDataUsageDialog")
          }
        })
    }

    // Tracked only on first creation, so recreation, such as rotation, does not count as a second
    // opening.
    if (savedInstanceState == null)
      p4pTracking.trackIssueOpened(viewModel.issueId, viewModel.groupId, 0, "html")
  }

  override fun onDestroy() {
    super.onDestroy()

    // Not finishing means a configuration change, so playback keeps running across recreation.
    if (isFinishing) {
      MediaControllerCompat.getMediaController(this@NPGHtmlReaderActivity)
        ?.transportControls?.stop()
    }
  }

  override fun onPause() {
    super.onPause()
    unregisterContentReceiver(viewModel.audioContentReceiver)
  }

  override fun onResume() {
    super.onResume()
    // Before the resolver is ready there is nothing to request; startMediaService makes the first
    // request itself.
    if (viewModel.onAudioResolverReady.value == true) {
      requestAudioItems(viewModel.audioContentReceiver, viewModel.issueId)
    }
  }

  override fun onStart() {
    super.onStart()
    viewModel.registerMediaCallback(this)
    EventPoster.post("evNPGRequestCurrentPlaylist", viewModel.issueId)
  }

  override fun onStop() {
    viewModel.unregisterMediaCallback(this)
    super.onStop()
  }

  private fun startMediaService(resolver: P4PAudioItemContentResolver) {
    // The resolver is registered with the browser service class, and the returned id is passed in
    // the intent instead of the resolver object.
    val resolverId = P4PMediaBrowserService.loadContentResolver(resolver)
    val i = Intent(this, NPGMediaBrowserService::class.java).apply {
      action = "net.netzindianer.lr.p4pmediabrowser.action.UPDATE_DOCUMENT"
      putExtra("documentId", viewModel.issueId)
      putExtra("contentResolverId", resolverId)
    }

    // If startService throws, the stack trace is printed and requestAudioItems is skipped for that
    // attempt.
    kotlin.runCatching {
      startService(i)
      requestAudioItems(viewModel.audioContentReceiver, viewModel.issueId)
    }.onFailure(Throwable::printStackTrace)
  }

  companion object {
    const val INITIAL_INDEX = 0
  }
}
