package com.obnomex.app.audio

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obnomex.app.RobolectricApp
import com.obnomex.audio.content.search.AudioSearchResultReceiver
import android.support.v4.media.session.PlaybackStateCompat
import androidx.appcompat.app.AppCompatActivity
import com.obnomex.app.AppHost
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import com.obnomex.app.engine.audio.P4POnlineAudioContentReceiver
import com.obnomex.app.engine.audio.device.requestAudioItems
import com.obnomex.app.engine.audio.ui.NPGFullPlayerActivity
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.audio.content.P4PAudioItemContentResolver
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    /** Yesterday's digital issue of the place Nord, whose audio the stand-in holds. */
    private val issueId = (LocalDate.now().minusDays(1).toEpochDay() * 1000 + 111).toInt()

    private var received = emptyList<AudioContentItem>()
    /** Held here, as a reader holds it: the receiver holds its listener weakly. */
    private val listener = object : P4PAudioContentReceiver.ContentListener {
        override fun onContentReceived(content: List<AudioContentItem>) { received = content }
    }

    /** What the digital reader does when an issue opens: hand the service the issue's articles and ask for their audio. */
    private fun loadAudio(activity: AppCompatActivity): List<AudioContentItem> {
        val sections = listOf("1-1", "1-2", "2-1", "3-1").map { P4PAudioItemContentResolver.ContentSection("$issueId-$it", it, null, null, null, null) }
        val resolver = P4PAudioItemContentResolver(sections, "html_$issueId")
        activity.startService(Intent(activity, NPGMediaBrowserService::class.java).setAction("net.netzindianer.lr.p4pmediabrowser.action.UPDATE_DOCUMENT")
            .putExtra("documentId", issueId).putExtra("contentResolverId", P4PMediaBrowserService.loadContentResolver(resolver)))
        AppHost.idle(3000)
        activity.requestAudioItems(P4POnlineAudioContentReceiver(issueId, listener, resolver), issueId)
        AppHost.idle()
        return received
    }

    private var keep: EventListener? = null
    private fun playlistListener(update: (Any?) -> Unit) = EventListener { _, data -> update(data); true }.also { keep = it }

    private fun controller(player: Activity) = MediaControllerCompat.getMediaController(player)

    @Test
    fun `the catalogue lists an issue's audio, the playlist keeps its order across a new start, and the player plays, pauses, skips and changes speed`() {
        val epaper = AppHost.firstStart() as AppCompatActivity
        val items = loadAudio(epaper)
        assertEquals(listOf("Neue Radwege für Nord", "Heimsieg im Derby", "Premiere im Stadttheater"), items.map { it.title })

        // the playlist, as the TTS options add to it while nothing plays: kept in its order across a new start
        var playlist: Any? = null
        EventPoster.register(NPGMediaBrowserService.EV_PLAYLIST_UPDATED, playlistListener { playlist = it })
        EventPoster.post(NPGMediaBrowserService.EV_TOGGLE_ITEM_IN_PLAYLIST, items[2])
        EventPoster.post(NPGMediaBrowserService.EV_TOGGLE_ITEM_IN_PLAYLIST, items[0])
        EventPoster.post(NPGMediaBrowserService.EV_TOGGLE_ITEM_IN_PLAYLIST, items[1])
        EventPoster.post(NPGMediaBrowserService.EV_TOGGLE_ITEM_IN_PLAYLIST, items[0])
        AppHost.idle(300)
        val again = AppHost.launch(AppHost.launcher())
        playlist = null
        EventPoster.post(NPGMediaBrowserService.EV_REQUEST_CURRENT_PLAYLIST, items[0].contentId)
        AppHost.idle(300)
        assertEquals(listOf(items[2].guid, items[1].guid), playlist)

        val player = AppHost.launch(Intent(again, NPGFullPlayerActivity::class.java))
        val controller = controller(player)
        // the platform's session service hands the controller's commands to the session's callback; Robolectric has none
        val session = ReflectionHelpers.getField<MediaSessionCompat.Callback>((epaper.application as RobolectricApp).mediaService, "mMediaSessionHandler")
        session.onPlayFromMediaId(items[0].mediaId, BaseMediaBrowserService.createPlaybackBundle(items, -2, true).apply { putInt("parentId", items[0].contentId) })
        AppHost.idle(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)
        assertEquals("Neue Radwege für Nord", BaseMediaBrowserService.getPlayer().currentItem.title)

        session.onPause()
        AppHost.idle(300)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)

        session.onSkipToNext()
        AppHost.idle(300)
        assertEquals("Heimsieg im Derby", BaseMediaBrowserService.getPlayer().currentItem.title)

        session.onSetPlaybackSpeed(1.5f)
        AppHost.idle(300)
        assertEquals(1.5f, controller.playbackState.playbackSpeed)

        assertNotNull(AppHost.find(player, "1,5x"))
    }
}
