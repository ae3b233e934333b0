package com.obnomex.app.audio

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obnomex.app.AppHost
import com.obnomex.app.engine.audio.NPGMediaBrowserService
import com.obnomex.app.engine.audio.P4POnlineAudioContentReceiver
import com.obnomex.app.engine.audio.device.requestAudioItems
import com.obnomex.app.engine.audio.ui.NPGFullPlayerActivity
import com.obnomex.app.pdf.PdfArticleTest
import com.obnomex.app.pdf.PdfHost
import com.obnomex.p4p.core.P4PBaseActivity
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.audio.content.P4PAudioItemContentResolver
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.audio.gui.FullPlayerFragment
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.MediaItem
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import net.netzindianer.lr.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** The audio of an issue, as the readers have the media browser service load it. */
object AudioHost {
    /** Yesterday's digital issue of the place Nord, whose audio the stand-in holds. */
    val issueId = (LocalDate.now().minusDays(1).toEpochDay() * 1000 + 111).toInt()

    private var received = emptyList<AudioContentItem>()
    /** Held here, as a reader holds it: the receiver holds its listener weakly. */
    private val listener = object : P4PAudioContentReceiver.ContentListener {
        override fun onContentReceived(content: List<AudioContentItem>) { received = content }
    }

    /** What the digital reader does when an issue opens: hand the service the issue's articles and ask for their audio. */
    fun loadAudio(activity: AppCompatActivity): List<AudioContentItem> {
        val sections = listOf("1-1", "1-2", "2-1", "3-1").map { P4PAudioItemContentResolver.ContentSection("$issueId-$it", it, null, null, null, null) }
        val resolver = P4PAudioItemContentResolver(sections, "html_$issueId")
        activity.startService(Intent(activity, NPGMediaBrowserService::class.java).setAction("net.netzindianer.lr.p4pmediabrowser.action.UPDATE_DOCUMENT")
            .putExtra("documentId", issueId).putExtra("contentResolverId", P4PMediaBrowserService.loadContentResolver(resolver)))
        AppHost.idle(3000)
        activity.requestAudioItems(P4POnlineAudioContentReceiver(issueId, listener, resolver), issueId)
        AppHost.waitFor { received.isNotEmpty() }
        return received
    }

    /** The bundle a reader plays an item of the issue's audio with (AudioViewModel). */
    fun playBundle(items: List<AudioContentItem>, item: Int): Bundle =
        BaseMediaBrowserService.createPlaybackBundle(items, -2, true).apply { putInt("parentId", items[item].contentId) }
}

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private var keep: EventListener? = null
    private fun playlistListener(update: (Any?) -> Unit) = EventListener { _, data -> update(data); true }.also { keep = it }

    @Test
    fun `the catalogue lists an issue's audio, two articles added from the PDF article view keep their order in the playlist across a new start and play in it, and the player plays, pauses, skips, seeks, goes back and changes speed step by step in its dialog, and its search finds an item and none for a word the audio lacks, and a stop reports the play time in seconds`() {
        val epaper = AppHost.firstStart() as AppCompatActivity
        val items = AudioHost.loadAudio(epaper)
        assertEquals(listOf("Neue Radwege für Nord", "Heimsieg im Derby", "Premiere im Stadttheater"), items.map { it.title })

        // the PDF article view's TTS options add two articles: the first while nothing plays, which prepares the player on it, the second to its queue
        val article = PdfArticleTest.openArticle(reader = PdfHost.openFreeIssue(epaper as P4PBaseActivity))
        val pager = article.findViewById<ViewPager>(R.id.view_pager)
        for ((move, title) in listOf(4 to "Kultur", -2 to "Sport")) {
            pager.currentItem = pager.currentItem + move
            AppHost.idle()
            assertEquals(title, article.findViewById<TextView>(R.id.txt_article_title).text.toString())
            article.findViewById<View>(R.id.tts_button).performClick()
            AppHost.idle()
            AppHost.click(article, "Zur Playlist hinzufügen")
        }

        // the playlist keeps its order across a new start
        var playlist: Any? = null
        EventPoster.register(NPGMediaBrowserService.EV_PLAYLIST_UPDATED, playlistListener { playlist = it })
        val again = AppHost.launch(AppHost.launcher())
        EventPoster.post(NPGMediaBrowserService.EV_REQUEST_CURRENT_PLAYLIST, PdfHost.freeIssue().id)
        AppHost.idle(300)
        val pdf = PdfHost.freeIssue().id
        assertEquals(listOf("$pdf-3-1", "$pdf-2-1"), playlist)
        // the issue opened again from the home, as a user does: "Playlist öffnen" in an article's TTS options shows both, in their order, after the article it prepares
        val reopened = PdfArticleTest.openArticle(reader = PdfHost.openFreeIssue(again as P4PBaseActivity))
        reopened.findViewById<View>(R.id.tts_button).performClick()
        AppHost.idle()
        AppHost.click(reopened, "Playlist öffnen")
        val listing = AppHost.follow(reopened) as AppCompatActivity
        val rows = ReflectionHelpers.getField<Any>(listing.supportFragmentManager.fragments.first { it is FullPlayerFragment }, "mContentAdapter")
        AppHost.waitFor { ReflectionHelpers.callInstanceMethod<List<MediaItem?>>(rows, "getQueueItems").size == 2 }
        assertEquals(listOf("Premiere im Stadttheater", "Heimsieg im Derby"), ReflectionHelpers.callInstanceMethod<List<MediaItem?>>(rows, "getQueueItems").map { it?.title })
        var controller = MediaControllerCompat.getMediaController(listing)
        fun plays(title: String) {
            AppHost.waitFor { BaseMediaBrowserService.getPlayer().currentItem.title == title }
            assertEquals(title, BaseMediaBrowserService.getPlayer().currentItem.title)
        }
        controller.transportControls.play()
        AppHost.waitFor { controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)
        plays("Neue Radwege für Nord")

        controller.transportControls.pause()
        AppHost.waitFor { controller.playbackState.state == PlaybackStateCompat.STATE_PAUSED }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)

        // the playlist plays next, in its order
        controller.transportControls.skipToNext()
        plays("Premiere im Stadttheater")
        controller.transportControls.skipToNext()
        plays("Heimsieg im Derby")

        // seek, then previous: within the first 10 s it goes back to the item before
        controller.transportControls.seekTo(5000)
        AppHost.waitFor { BaseMediaBrowserService.getPlayer().position >= 5000 }
        assertTrue(BaseMediaBrowserService.getPlayer().position >= 5000)
        controller.transportControls.skipToPrevious()
        plays("Premiere im Stadttheater")
        controller.transportControls.pause()
        AppHost.idle(300)

        // back leaves the playlist for the article view; the full player, as the mini player opens it
        assertEquals(reopened, AppHost.back())
        val player = AppHost.launch(Intent(reopened, NPGFullPlayerActivity::class.java)) as AppCompatActivity
        controller = MediaControllerCompat.getMediaController(player)

        // the speed dialog: one step up from 1x
        player.findViewById<View>(R.id.p4p_audio_playbackRateButton).performClick()
        AppHost.idle(300)
        val speeds = (player.supportFragmentManager.findFragmentByTag("playerSpeedDialog") as DialogFragment).requireView()
        speeds.findViewById<SeekBar>(R.id.p4p_audio_playerSpeed_seekBar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        AppHost.idle(300)
        assertEquals(1.25f, controller.playbackState.playbackSpeed)
        assertNotNull(AppHost.find(player, "1,25x"))
        // each further step sets its speed, up to the bar's end (a step that sets none leaves the bar at its speed)
        val steps = mutableListOf<Float>()
        while (steps.size < 4 && speeds.findViewById<SeekBar>(R.id.p4p_audio_playerSpeed_seekBar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))) {
            AppHost.idle(300)
            steps.add(controller.playbackState.playbackSpeed)
        }
        assertEquals(listOf(1.5f), steps)
        speeds.findViewById<View>(R.id.p4p_audio_playerSpeed_CloseButton).performClick()

        // the playlist's search over the issue's audio, through the platform's search
        player.findViewById<View>(R.id.p4p_audio_playlistButton).performClick()
        AppHost.idle(300)
        val fragment = player.supportFragmentManager.fragments.first { it is FullPlayerFragment }
        val adapter = ReflectionHelpers.getField<Any>(fragment, "mContentAdapter")
        fun search(word: String): List<CharSequence> {
            val list = ReflectionHelpers.getField<RecyclerView>(fragment, "mContentRecyclerView")
            list.scrollToPosition(ReflectionHelpers.callInstanceMethod<Int>(adapter, "findHeaderPosition"))
            AppHost.idle(300)
            list.findViewById<EditText>(R.id.p4p_audio_playlist_allItems_searchEditText).setText(word)
            // the field starts its search 300 ms after the last change
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            AppHost.idle(3000)
            return ReflectionHelpers.getField<List<MediaItem>>(adapter, "searchItems").map { it.title }
        }
        assertEquals(listOf("Heimsieg im Derby"), search("Derby"))
        assertEquals(emptyList<CharSequence>(), search("Zirkus"))

        // stopped after two seconds of play, the tracker reports the item's play time in seconds, as its other positions are
        fun stops() = JSONObject(URL("http://localhost:${AppHost.PORT}/snowplow/life/events").readText()).getJSONArray("events")
            .let { e -> (0 until e.length()).map { e.getJSONObject(it) }.filter { it.getString("event") == "stop_tts" } }
        val before = stops().size
        controller.transportControls.play()
        AppHost.idle(2000)
        controller.transportControls.stop()
        AppHost.waitFor { stops().size > before }
        val stop = stops().last().getJSONArray("params")
        assertTrue(stop.toString(), stop.getLong(7) in 1..stop.getLong(6))
    }
}
