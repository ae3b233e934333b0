/*
 * Plays the free issue's audio from its reader and follows it through the mini player, the media
 * session, the foreground notification and the full player. PdfHost opens the reader and
 * AudioHost.loadAudio loads the items. The reader's MediaControllerCompat drives and reads
 * playback, and the shadow of RobolectricApp's mediaService gives the last foreground
 * notification. The steps build on one another: continuing in the mobile-data dialog starts the
 * playback the later steps check. The queue's end leads to the third item. The notification is
 * dismissed last, since that closes the player.
 */
package com.obnomex.app.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.TextView
import com.obnomex.app.AppHost
import com.obnomex.app.RobolectricApp
import com.obnomex.app.engine.audio.ui.NPGFullPlayerActivity
import com.obnomex.app.pdf.PdfHost
import com.obnomex.audio.content.datausage.MobileDataHint
import com.obnomex.audio.gui.MobileDataUsageDialog
import com.obnomex.audio.media.BaseMediaBrowserService
import net.netzindianer.lr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    @Test
    fun `on mobile data the reader asks first, the mini player shows and controls what plays, the full player opens from it, the notification follows and its dismissal closes the player, unplugged headphones pause, the queue's end asks to go on`() {
        val reader = PdfHost.openFreeIssue()
        val items = AudioHost.loadAudio(reader)
        val controller = MediaControllerCompat.getMediaController(reader)
        val title = reader.findViewById<TextView>(R.id.p4p_audio_titleTextView)
        // The mini player's title stays hidden until something plays.
        assertFalse(title.isShown)

        // on a mobile network the readers show the hint before they play (AudioViewModel), once a day
        val hint = MobileDataHint(reader)
        val connectivity = shadowOf(reader.getSystemService(ConnectivityManager::class.java))
        val network = { type: Int -> ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) }
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        // The hint depends on the active network's type: none on Wi-Fi, shown on mobile.
        assertFalse(hint.shouldShowHint())
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        assertTrue(hint.shouldShowHint())
        MobileDataUsageDialog().apply {
            arguments = AudioHost.playBundle(items, 0).apply { remove("parentId"); putString("bundlePlayerMobileDataUsageArticleId", items[0].mediaId) }
        }.show(reader.supportFragmentManager, "playerMobileDataUsageDialog")
        AppHost.click(reader, "Fortfahren")
        // After "Fortfahren" the hint is not shown again, although the network is still mobile.
        assertFalse(hint.shouldShowHint())
        // Puts back the Wi-Fi network that RobolectricApp set up, for the rest of the test.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))

        // what plays shows in the mini player and the notification
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)
        assertTrue(title.isShown)
        assertEquals("Neue Radwege für Nord", title.text.toString())
        assertNotNull(AppHost.find(reader, "Lokales"))
        val service = (reader.application as RobolectricApp).mediaService
        // A lambda, so each call reads the newest foreground notification rather than the one
        // present now.
        val notification = { shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        assertEquals("Neue Radwege für Nord", notification())

        // pause and play from the mini player; paused, the notification stays
        val notifications = shadowOf(reader.getSystemService(NotificationManager::class.java))
        reader.findViewById<View>(R.id.p4p_audio_pauseButton).performClick()
        // Lets the pause reach the session before its state is read.
        AppHost.idle(300)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)
        // Pausing keeps the foreground notification posted under the service's id.
        assertNotNull(notifications.getNotification(R.id.mediaBrowserServiceForegroundNotificationId))
        reader.findViewById<View>(R.id.p4p_audio_playButton).performClick()
        AppHost.idle(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)

        // headphones unplugged: the player pauses, the notification offers to play
        reader.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AppHost.idle(300)
        // The check reads the player itself, not the session's state.
        assertFalse(BaseMediaBrowserService.getPlayer().isPlaying)
        // While paused, the notification's first action is the one that plays.
        assertEquals("Abspielen", notifications.getNotification(R.id.mediaBrowserServiceForegroundNotificationId).actions[0].title)
        controller.transportControls.play()
        AppHost.idle(300)

        // an item queued while one plays (the TTS options' "add to playlist"), then skipped to: past it the queue's end asks to go on
        controller.addQueueItem(MediaDescriptionCompat.Builder().setMediaId(items[1].mediaId).build())
        AppHost.idle(300)
        controller.transportControls.skipToNext()
        AppHost.idle(300)
        assertEquals("Heimsieg im Derby", title.text.toString())
        assertEquals("Heimsieg im Derby", notification())
        // The second skip goes past the queued item to the queue's end: the player pauses and the
        // dialog asks whether to go on.
        controller.transportControls.skipToNext()
        AppHost.idle(300)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)
        assertNotNull(AppHost.find(reader, "Die Playlist ist zu Ende. Mit dem nächsten Beitrag fortfahren?"))
        // Going on plays the issue's item after the queued one, its third title.
        AppHost.click(reader, "Fortfahren")
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)
        assertEquals("Premiere im Stadttheater", title.text.toString())

        // the mini player opens the full player on what plays
        reader.findViewById<View>(R.id.p4p_audio_openButton).performClick()
        val full = AppHost.follow(reader)
        assertTrue(full is NPGFullPlayerActivity)
        assertNotNull(AppHost.find(full, "Premiere im Stadttheater"))

        // the notification swiped away: the player closes
        shadowOf(service).lastForegroundNotification.deleteIntent.send()
        AppHost.idle(500)
        // A session with no metadata and no notification means the player is closed.
        assertNull(MediaControllerCompat.getMediaController(full).metadata)
        assertNull(notifications.getNotification(R.id.mediaBrowserServiceForegroundNotificationId))
    }
}
