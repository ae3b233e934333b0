/*
 * Keeps the audio article in focus in step with the media player and the playlist. It exposes
 * LiveData saying whether that article is playing and whether it is queued, and posts one-shot
 * events asking observers to start playback or to confirm mobile data use first. Content reaches
 * onContentReceived, passes through the subclass's parseAudioItems, and fills audioItems;
 * currentAudioItem is then looked up from it by currentArticleId. Player state and playing guid
 * come from playbackCallback, which is attached through registerMediaCallback and seeded from
 * onMediaControllerCreated. The playlist arrives through the "evNPGPlaylistUpdated" event-bus tag.
 */
package com.obnomex.app.epaper.audio.viewmodel

import android.app.Application
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.audio.MediaControllerManager
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioContentReceiver
import com.obnomex.audio.content.datausage.MobileDataHint
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import kotlinx.coroutines.launch

abstract class AudioViewModel(
    app: Application,
    private val mobileDataUsageManager: MobileDataHint
) : AndroidViewModel(app),
    EventListener,
    P4PAudioContentReceiver.ContentListener,
    MediaControllerManager.MediaControllerCallback {

    /**
     * Has no value until the first "evNPGPlaylistUpdated" event, so
     * isCurrentArticlePlaylist-derived LiveData emits nothing before that.
     */
    private val currentPlaylist = MutableLiveData<List<String>>()
    private val currentPlayerState = MutableLiveData<Int?>()
    private val currentPlayingGuid = MutableLiveData<String?>()

    /**
     * Starts as an empty list rather than unset, so currentAudioItem can emit as soon as
     * currentArticleId has a value.
     */
    private val audioItems = MutableLiveData<List<AudioContentItem>>(emptyList())
    /**
     * Each new list replaces the inner mapping; with items A and B and currentArticleId matching B
     * this yields B, and an id matching nothing yields null.
     */
    val currentAudioItem: LiveData<AudioContentItem?> =
        audioItems.switchMap { list -> Transformations.map(currentArticleId, ItemByGuidMapper(list)) }
    /**
     * Nested switch: a new guid, then a new player state, each rebuild the mapping over
     * currentAudioItem, so nothing is emitted until both guid and state have been posted once.
     */
    val isCurrentArticlePlaying: LiveData<Boolean> =
        currentPlayingGuid.switchMap {
            Transformations.switchMap(
                currentPlayerState,
                PlayingStateMapper(
                    this,
                    it
                )
            )
        }
    /**
     * True only when the current item's mediaId is in the latest playlist; a null current item
     * gives false.
     */
    val isCurrentArticleInPlaylist: LiveData<Boolean> =
        currentPlaylist.switchMap { list ->
            Transformations.map(currentAudioItem, PlaylistMembershipMapper(list))
        }

    private val _onArticlePlay =
        MutableLiveData<ConsumableEvent.CountedEvent<Pair<AudioContentItem, Bundle>>>()

    /**
     * Reveals to all observers that the current article should be played and provides the necessary bundle for the player
     */
    val onArticlePlay: LiveData<ConsumableEvent.CountedEvent<Pair<AudioContentItem, Bundle>>>
        get() {
            return _onArticlePlay
        }

    private val _onMobileDataUsageDetected = MutableLiveData<ConsumableEvent.CountedEvent<Bundle>>()

    /**
     * Reveals to all observers that the current article can only be played after confirming mobile data usage.
     */
    val onMobileDataUsageDetected: LiveData<ConsumableEvent.CountedEvent<Bundle>>
        get() {
            return _onMobileDataUsageDetected
        }

    init {
        // Subscribes to playlist updates, which uiEvent turns into currentPlaylist values.
        EventPoster.register("evNPGPlaylistUpdated", this)
    }

    /**
     * One shared instance, so the same object that registerMediaCallback adds is the one
     * unregisterMediaCallback removes; a null state or metadata posts nothing, leaving the last
     * values in place.
     */
    private val playbackCallback =
        object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                // The metadata's mediaId is the guid later compared with each item's mediaId in
                // PlayingItemMatcher.
                metadata?.description?.mediaId?.let { currentPlayingGuid.postValue(it) }
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                state?.state?.let { currentPlayerState.postValue(it) }
            }
        }

    /**
     * The guid of the audio article currently in focus
     */
    abstract val currentArticleId: LiveData<String>

    /**
     * Subclass hook run inside a viewModelScope coroutine; whatever it returns replaces the whole
     * item list.
     */
    abstract suspend fun parseAudioItems(items: List<AudioContentItem>): List<AudioContentItem>

    fun playCurrentArticle() = performCurrentAudioAction(true)


    /**
     * Returns null and posts nothing when there is no current item or no item list, and Unit once
     * one of the two events has been posted; the bundle covers the whole queue at RESUME_POSITION.
     */
    private fun performCurrentAudioAction(playWhenReady: Boolean): Unit? {
        val audioItem = currentAudioItem.value ?: return null
        val queueItems = audioItems.value ?: return null
        // Playback bundle for the whole queue
        val playBundle = BaseMediaBrowserService.createPlaybackBundle(queueItems, BaseMediaBrowserService.RESUME_POSITION, playWhenReady)
        //we need to check here whether the user has given the consent to use mobile data in audio playback
        if (mobileDataUsageManager.shouldShowHint()) {
            // On this path the article's mediaId is stored in the bundle and parentId is not
            // added; only the mobile-data event fires, never the play event.
            playBundle.putString(
                "bundlePlayerMobileDataUsageArticleId",
                audioItem.mediaId
            )
            //notify the observers that the user needs to accept mobile data usage
            _onMobileDataUsageDetected.postValue(ConsumableEvent.CountedEvent(playBundle))
        } else {
            //add the parent ID to the bundle
            playBundle.putInt("parentId", audioItem.contentId)
            //notify the observers that the article can be played
            _onArticlePlay.postValue(ConsumableEvent.CountedEvent(audioItem to playBundle))
        }
        return Unit
    }

    fun prepareCurrentArticle() = performCurrentAudioAction(false)

    /**
     * Register the playback callback with the media controller of the given activity.
     */
    fun registerMediaCallback(activity: FragmentActivity?): Unit? {
        // A null activity is ignored and yields null, so no callback is attached.
        activity ?: return null
        MediaControllerManager.addCallbacks(activity, this, playbackCallback)
        return Unit
    }

    /**
     * The counterpart to [registerMediaCallback]
     */
    fun unregisterMediaCallback(activity: FragmentActivity?): Unit? {
        activity ?: return null
        MediaControllerManager.removeCallbacks(activity, this, playbackCallback)
        return Unit
    }

    /**
     * Returns true only for the playlist tag; its payload must be a non-null list, since the cast
     * fails otherwise.
     */
    override fun uiEvent(tag: String?, data: Any?): Boolean {
        when (tag) {
            "evNPGPlaylistUpdated" -> {
                currentPlaylist.postValue(data as List<String>)
                return true
            }
        }
        return false
    }

    override fun onContentReceived(items: List<AudioContentItem>) {
        log("onContentReceived | items: ${items.size}")
        // Each call launches its own coroutine, so whichever parse finishes last sets the list;
        // the work is cancelled with the view model.
        viewModelScope.launch {
            val result = parseAudioItems(items)
            log("onContentReceived | result: ${result.size}")
            audioItems.postValue(result)
        }
    }

    override fun onMediaControllerCreated(
        activity: AppCompatActivity,
        mediaController: MediaControllerCompat
    ) {
        // Runs the new controller's present state and metadata through the same callback, so the
        // LiveData reflect the player without waiting for a change.
        playbackCallback.onPlaybackStateChanged(mediaController.playbackState)
        playbackCallback.onMetadataChanged(mediaController.metadata)
    }

    override fun onMediaControllerRemoved(activity: AppCompatActivity) {
        playbackCallback.onPlaybackStateChanged(null)
        playbackCallback.onMetadataChanged(null)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        /**
         * With this false, log writes nothing.
         */
        private const val DBG: Boolean = false
    }

    private fun log(msg: String) {
        if (DBG) {
            Log.v("AudioViewModel", msg)
        }
    }
}
