/*
 * Media browser service that plugs this app's content manager, player activity and
 * notification-dismiss receiver into the shared base service. It exchanges playlist state with the
 * UI through EventPoster topics. A request or a toggle reads the playlist storage, may change and
 * save it, and then posts EV_PLAYLIST_UPDATED with the list of item ids. It also starts loading
 * online TTS audio on matching UPDATE_DOCUMENT intents, and it ends the analytics session whenever
 * the playing media id changes.
 */
package com.obnomex.app.engine.audio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obnomex.app.engine.audio.ui.NPGFullPlayerActivity
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.online.OnlineActivity
import com.obnomex.audio.content.ContentManager
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.MediaItem
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@AndroidEntryPoint
class NPGMediaBrowserService: Hilt_NPGMediaBrowserService() {

    companion object {
        const val EV_REQUEST_CURRENT_PLAYLIST: String = "evNPGRequestCurrentPlaylist"
        const val EV_PLAYLIST_UPDATED: String = "evNPGPlaylistUpdated"
        const val EV_TOGGLE_ITEM_IN_PLAYLIST: String = "evNPGToggleItemInPlaylist"
        const val EXTRA_ONLINE_TTS = "extraOnlineTTS"
    }

    /**
     * Registration happens at construction, before Hilt injection and onCreate, so uiEvent checks
     * isDestroyed before acting on any topic.
     */
    init {
        EventPoster.register(EV_REQUEST_CURRENT_PLAYLIST, this)
        EventPoster.register(EV_TOGGLE_ITEM_IN_PLAYLIST, this)
    }

    /**
     * These injected fields are filled during super.onCreate by the generated Hilt base class, so
     * no code in init may read them.
     */
    @Inject lateinit var externalScope: CoroutineScope
    @Inject lateinit var ioDispatcher: CoroutineDispatcher
    @Inject lateinit var mainDispatcher: CoroutineDispatcher
    @Inject lateinit var trackingManager: AnalyticsTracker2

    /**
     * The content id of the player's current item serves as the playlist id. It is null when no
     * item is loaded.
     */
    private fun getCurrentParentId(): Int? {
        return BaseMediaBrowserService.getPlayer().currentItem?.contentId
    }

    /**
     * The cast holds only while createContentManager returns an NPGAudioContentManager; any other
     * type would throw ClassCastException here.
     */
    private fun getNPGAudioContentManager(): NPGAudioContentManager {
        return getContentManager() as NPGAudioContentManager
    }

    private fun postPlaylistUpdate(playlistId: Int) {
        EventPoster.post(EV_PLAYLIST_UPDATED, readPlaylistStorage(playlistId))
    }

    /**
     * needsReload is read before getPlaylist runs, and the cached id is cleared only afterwards,
     * so the returned list is the one read under the earlier cache state.
     */
    private fun readPlaylistStorage(playlistId: Int): List<String> {
        // the store is made on first use, which may be this request
        val playlistStorage = getPlaylistStorage()
        val needsReload = playlistStorage.needsReload(playlistId)
        val playlist = playlistStorage.getPlaylist(playlistId)
        if (needsReload) {
            playlistStorage.clearCachedId()
        }
        return playlist
    }

    /**
     * A toggle flips membership and saves the result. For example, with [a, b], toggling b gives
     * [a], and toggling c gives [a, b, c], appended at the end. Only the first occurrence of a
     * duplicate is removed.
     */
    private fun toggleItemInPlaylistStorage(playlistId: Int, itemId: String) {
        val currentPlaylist = readPlaylistStorage(playlistId).toMutableList()
        if (currentPlaylist.contains(itemId)) {
            currentPlaylist.remove(itemId)
        } else {
            currentPlaylist.add(itemId)
        }
        getPlaylistStorage().savePlaylist(playlistId, currentPlaylist)
        postPlaylistUpdate(playlistId)
    }

    override fun getMainActivityClass(): Class<out Activity> {
        return NPGFullPlayerActivity::class.java
    }

    override fun createContentManager(context: Context): ContentManager {
        return NPGAudioContentManager(context, applicationId, ioDispatcher, mainDispatcher)
    }

    override fun getApplicationId(): String {
        return "net.netzindianer.lr"
    }

    override fun getNotificationDissmisedReceiver(): Class<out BroadcastReceiver>? {
        return NPGNotificationDismissedReceiver::class.java
    }

    /**
     * The extra is true only when the foreground activity is an OnlineActivity; every other case
     * gives false.
     */
    override fun createAppOpenIntent(): Intent {
        val isOnlineActivity = App.getInstance().currentActivity is OnlineActivity
        val intent = super.createAppOpenIntent()
        intent.putExtra("EXTRA_HIDE_ALL_ARTICLES_SECTION", isOnlineActivity)
        return intent
    }

    override fun supportsDownload(): Boolean = false

    /**
     * If mediaSession is still null after super.onCreate, no playback callback is registered and
     * metadata tracking stays off.
     */
    override fun onCreate() {
        super.onCreate()
        mediaSession?.controller?.registerCallback(playbackCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaSession?.controller?.unregisterCallback(playbackCallback)
    }

    /**
     * The intent is acted on only when its action contains the UPDATE_DOCUMENT marker and the
     * online-TTS extra is true. documentId defaults to -1, and the resolver is null when no
     * contentResolverId is given. Every intent still reaches super.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action
            if (action != null && action.contains(".p4pmediabrowser.action.UPDATE_DOCUMENT")
                && intent.getBooleanExtra(EXTRA_ONLINE_TTS, false)) {

                val documentId = intent.getIntExtra("documentId", -1)
                val contentResolverId = intent.getStringExtra("contentResolverId")
                val resolverListener = contentResolverId?.let { P4PMediaBrowserService.getContentResolver(it) }

                // loads the online TTS content of the document in the background
                externalScope.launch {
                    // externalScope is not tied to this service, so the load can outlive
                    // onDestroy.
                    getNPGAudioContentManager().updateOnlineAudio(documentId, resolverListener)
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * After the base class updates its playlists, the current parent's list is posted again so the
     * UI refreshes. Nothing is posted when no item is loaded.
     */
    override fun updateCurrentPlaylists(updatedPlaylists: List<com.google.android.exoplayer2.MediaItem>?) {
        super.updateCurrentPlaylists(updatedPlaylists)
        val currentParentId = getCurrentParentId()
        if (currentParentId != null) {
            postPlaylistUpdate(currentParentId)
        }
    }

    /**
     * currentMediaId is the last media id seen. trackSessionEnd fires on every change, including
     * the first item, since null to any id counts as a change.
     */
    private val playbackCallback = object : MediaControllerCompat.Callback() {
        private var currentMediaId: String? = null

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            val description = metadata?.description ?: return
            // When the description has no media id, the METADATA_KEY_MEDIA_ID string is used
            // instead. With neither, the update is ignored.
            val mediaId = description.mediaId ?: metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ?: return
            if (currentMediaId != mediaId) {
                trackingManager.trackSessionEnd()
                currentMediaId = mediaId
            }
        }

        // Resetting on stop means the next metadata update ends a session again, even for the same
        // media id.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (state?.state == PlaybackStateCompat.STATE_STOPPED) {
                currentMediaId = null
            }
        }
    }

    /**
     * The request topic expects Int data, and anything else throws. The toggle topic ignores data
     * that is not a MediaItem but still reports the event as handled. Every other topic goes to
     * super.
     */
    override fun uiEvent(topic: String, data: Any?): Boolean {
        if(isDestroyed()) return false

        if (topic == EV_REQUEST_CURRENT_PLAYLIST) {
            postPlaylistUpdate(data as Int)
            return true
        } else if (topic == EV_TOGGLE_ITEM_IN_PLAYLIST) {
            val mediaItem: MediaItem? = data as? MediaItem?
            if (mediaItem != null) {
                toggleItemInPlaylistStorage(mediaItem.contentId, mediaItem.guid)
            }
            return true
        }
        return super.uiEvent(topic, data)
    }
}
