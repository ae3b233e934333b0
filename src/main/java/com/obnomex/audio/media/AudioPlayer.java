/*
 * Plays a list of MediaItem objects through one ExoPlayer instance for a media browser service,
 * and turns player callbacks into named events posted through EventPoster. The full playlist is
 * kept in mAllItems, while the ExoPlayer timeline holds a playable copy of it. Items added to the
 * queue carry a QueueTag and sit right after the current window, with the rest of the playlist
 * re-appended behind them. The service is held weakly and supplies the control dispatcher,
 * playlist storage, progress reporting and analytics listener. Progress is polled on a Handler by
 * updateProgressBar, which reschedules itself while the player is active. A downloads-changed
 * event, registered in the constructor, is handled by uiEvent.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.netzindianer.lr.R;

/**
 * Implements EventListener so that uiEvent receives the downloads-changed event registered in the
 * constructor.
 */
public class AudioPlayer implements EventListener {

    public static final String TAG = "AudioPlayer";
    public static final String PLAYLIST_KEY = "playlist";
    public static final String PARENT_ID_KEY = "parentId";
    private static final boolean DBG = true;
    /**
     * A value of -1 means the index has not been read from resources yet. getDefaultSpeedIndex
     * caches the resource value here once a Context is available, and all instances share it.
     */
    private static int DEFAULT_SPEED_INDEX = -1;
    /**
     * Keys read from the prepare extras. A missing autoplay key counts as true, a missing or
     * negative position becomes C.TIME_UNSET, and a missing clear-from-queue key counts as false.
     */
    public static final String PLAYBACK_AUTOPLAY = "playback_autoplay";
    public static final String PLAYBACK_POSITION = "playback_position";
    public static final String PLAYBACK_CLEAR_FROM_QUEUE = "playback_clear_from_queue";
    protected Context mContext;
    /**
     * Held weakly so the player does not keep the service reachable; getMediaService returns
     * whatever this reference currently holds.
     */
    protected WeakReference<BaseMediaBrowserService> mService;

    /**
     * Event names posted through EventPoster. Item-changed, error and queue-ended-next carry the
     * current guid or null, chapters-changed carries the chapter list, and the others posted here
     * carry null.
     */
    public final static String EV_AUDIO_PLAYER_CHAPTERS_CHANGED = "evAudioChaptersChanged";
    public final static String EV_AUDIO_PLAYER_ITEM_CHANGED = "evAudioPlayerItemChanged";
    public final static String EV_AUDIO_PLAYER_STATE_CHANGED = "evAudioPlayerStateChanged";
    public final static String EV_AUDIO_PLAYER_ERROR = "evAudioPlayerError";
    public final static String EV_AUDIO_PLAYER_PLAYBACK_CHANGED = "evAudioPlayerPlaybackChanged";
    public final static String EV_AUDIO_PLAYER_PLAYLIST_CHANGED = "evAudioPlayerPlaylistChanged";
    public final static String EV_AUDIO_PLAYER_TRACK_ENDED = "evAudioPlayerTrackEnded";
    public final static String EV_AUDIO_PLAYER_QUEUE_ENDED_PREVIOUS = "evAudioPlayerQueueEndedPrevious";
    public final static String EV_AUDIO_PLAYER_QUEUE_ENDED_NEXT = "evAudioPlayerQueueEndedNext";
    public final static String EV_AUDIO_PLAYER_QUEUE_CHANGED = "evAudioPlayerQueueChanged";

    protected ExoPlayer mExoPlayer;
    /**
     * The last state seen by onPlaybackStateChanged. MIN_VALUE means no state has been seen yet,
     * so the first non-ended state always posts a change. prepare reads this to decide whether the
     * loaded playlist is still active, and getState returns it.
     */
    private int mPrevState = Integer.MIN_VALUE;
    /**
     * The complete playlist as last given to prepare, or null before any prepare and after
     * stop(true). getItem resolves guids against it, and its order decides which items are
     * re-appended behind the queue.
     */
    protected List<MediaItem> mAllItems;
    /**
     * True while the current window is an item reached from the queue. Only onMediaItemTransition
     * changes it; isInQueue reports it.
     */
    private boolean mPlayingQueue = false;
    /**
     * Bridges ExoPlayer callbacks to EventPoster events and keeps the queue bookkeeping in step
     * with window transitions.
     */
    private final Player.EventListener mExoPlayerEventListener =
            new Player.EventListener() {

                // The last value reported to onPlayWhenReadyChanged, so a state change is posted
                // only on a real flip.
                boolean playWhenReady = false;
                boolean manualTrackChange = true;
                // The window index at the previous transition, used to tell a forward seek out of
                // the queue from a backward one; it is -1 before the first transition.
                int lastWindowIndex = -1;

                @Override
                public void onMediaItemTransition(com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
                    Log.d(AudioPlayer.TAG, "onMediaItemTransition reason " + reason + " mManualTrackChange " + manualTrackChange + " mPlayingQueue " + mPlayingQueue);

                    // A null item, as for an empty timeline, still posts item-changed, with a null
                    // guid.
                    String currentGuid = mediaItem != null ? mediaItem.mediaId : null;
                    EventPoster.post(EV_AUDIO_PLAYER_ITEM_CHANGED, currentGuid);
                    int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();

                    // On entering a queued item, its tag is consumed by setting queued to false.
                    // From then on getQueuedItems no longer returns it, and the service's
                    // playlists are refreshed from the entries still waiting.
                    if ((mediaItem != null) && (mediaItem.playbackProperties.tag instanceof QueueTag) && ((QueueTag) mediaItem.playbackProperties.tag).queued) {
                        mPlayingQueue = true;
                        ((QueueTag) mediaItem.playbackProperties.tag).queued = false;
                        getMediaService().updateCurrentPlaylists(getQueuedItems());
                        EventPoster.post(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
                    } else if (mPlayingQueue) {
                        mPlayingQueue = false;

                        boolean onQueueTransition = (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) && (currentWindowIndex > lastWindowIndex);
                        if ((reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) || onQueueTransition) {
                            pause();
                            EventPoster.post(EV_AUDIO_PLAYER_QUEUE_ENDED_NEXT, currentGuid);
                        }
                    }

                    // Recorded only after the checks above, because they compare against the
                    // previous window.
                    lastWindowIndex = currentWindowIndex;

                    // The third argument is 1 for an automatic transition and 0 for any other
                    // reason.
                    if(mService != null && mService.get() != null) {
                        long currentPosition = mExoPlayer.getCurrentPosition();
                        mService.get().trackPlaybackStart(getCurrentItem(), currentPosition, reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ? 1 : 0);
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    Log.d(AudioPlayer.TAG, "onPositionDiscontinuity " + reason);

                    if (reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                        manualTrackChange = true;
                    }
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    Log.d(AudioPlayer.TAG, "onPlayWhenReadyChanged " + playWhenReady);
                    if (playWhenReady != this.playWhenReady) {
                        EventPoster.post(EV_AUDIO_PLAYER_STATE_CHANGED, null);
                    }
                    this.playWhenReady = playWhenReady;
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    Log.d(AudioPlayer.TAG, "onTracksChanged");
                    // Collects every ID3 ChapterFrame from every format of every track group. The
                    // list is posted even when it is empty.
                    ArrayList<Chapter> chapters = new ArrayList<>();
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        TrackGroup group = trackGroups.get(groupIndex);
                        for (int formatIndex = 0; formatIndex < group.length; formatIndex++) {
                            Metadata metadata = group.getFormat(formatIndex).metadata;
                            if (metadata != null) {
                                for (int entryIndex = 0; entryIndex < metadata.length(); entryIndex++) {
                                    Metadata.Entry entry = metadata.get(entryIndex);
                                    if (entry instanceof ChapterFrame) {
                                        chapters.add(new Chapter((ChapterFrame) entry));
                                    }
                                }
                            }
                        }
                    }
                    // Ordering comes from Chapter's own compareTo; the loop below pairs each
                    // chapter with its neighbour in that order.
                    Collections.sort(chapters);
                    // each chapter ends where the following one starts
                    for (int i = 0; i < chapters.size() - 1; i++) {
                        chapters.get(i).limitEnd(chapters.get(i + 1).getStart());
                    }
                    EventPoster.post(EV_AUDIO_PLAYER_CHAPTERS_CHANGED, chapters);
                    // uiEvent sets this flag for a download change on a playlist item other than
                    // the current one; reloadPlaylist clears it here, on the next track change.
                    if (mNeedsReloadPlaylistAfterChangeItem) {
                        reloadPlaylist();
                    }
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    Log.d(AudioPlayer.TAG, "onPlaybackParametersChanged " + playbackParameters.speed);
                    // Comparing with the cached speed avoids a second event after setPlaybackRate,
                    // which has already stored the new speed and posted its own event.
                    if (playbackSpeed != playbackParameters.speed) {
                        playbackSpeed = playbackParameters.speed;
                        EventPoster.post(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Log.d(AudioPlayer.TAG, "onPlaybackStateChanged " + playbackState);
                    // ENDED posts track-ended every time it is reported, and never state-changed.
                    // Any other state posts state-changed only when it differs from mPrevState.
                    if (playbackState == Player.STATE_ENDED) {
                        EventPoster.post(EV_AUDIO_PLAYER_TRACK_ENDED, null);
                    } else if (mPrevState != playbackState) {
                        EventPoster.post(EV_AUDIO_PLAYER_STATE_CHANGED, null);
                    }

                    mPrevState = playbackState;

                    // Every state change also restarts the progress loop, which stops scheduling
                    // itself once the player is IDLE or ENDED.
                    updateProgressBar();
                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onRepeatModeChanged(int playbackMode) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Carries the current item's guid, or null when the current window's id is not
                    // found in mAllItems.
                    EventPoster.post(EV_AUDIO_PLAYER_ERROR, getCurrentItem() != null ? getCurrentItem().getGuid() : null);
                }
            };

    /**
     * The playback tag that marks timeline entries created by addItemToQueue. queued starts true
     * and is set to false when the entry becomes current, so only entries still waiting count as
     * the queue.
     */
    private class QueueTag {

        public boolean queued = true;

    }

    protected MediaSessionConnector mMediaSessionConnector;
    /**
     * Attached control views, held weakly; attachUi adds each view at most once.
     */
    protected List<WeakReference<PlayerControlView>> mPlayerControls = new ArrayList();

    /**
     * Returns true when there is no controller, or when its state is none, stopped or paused, or
     * playing without metadata. Because && binds tighter than ||, the metadata test applies only
     * to the playing state. For example, PLAYING with metadata present returns false.
     */
    public static boolean shouldPreparePlayer(MediaControllerCompat controller) {
        if (controller == null) {
            return true;
        }
        int state = controller.getPlaybackState().getState();
        MediaMetadataCompat metadata = controller.getMetadata();
        return state == PlaybackStateCompat.STATE_NONE || state == PlaybackStateCompat.STATE_STOPPED ||
                state == PlaybackStateCompat.STATE_PAUSED ||
                state == PlaybackStateCompat.STATE_PLAYING && metadata == null;
    }

    /**
     * Returns false when there is no controller. With a controller, the result depends only on
     * whether the metadata is null: it is true when the metadata is null.
     */
    public static boolean shouldHidePlayer(MediaControllerCompat controller) {
        if (controller == null) {
            return false;
        }
        int state = controller.getPlaybackState().getState();
        MediaMetadataCompat metadata = controller.getMetadata();
        return state != PlaybackStateCompat.STATE_PAUSED && metadata == null || state != PlaybackStateCompat.STATE_PLAYING && metadata == null;
    }

    /**
     * Reads the configured index once and caches it in the static field. If the Context is null
     * and nothing is cached yet, it returns 0 without caching, so a later call can still read the
     * resource.
     */
    public static int getDefaultSpeedIndex(Context context) {
        if (DEFAULT_SPEED_INDEX < 0) {
            if (context == null) {
                return 0;
            }
            DEFAULT_SPEED_INDEX = context.getResources().getInteger(R.integer.p4p_audio_player_default_speed_index);
        }
        return DEFAULT_SPEED_INDEX;
    }

    /**
     * The cached speed list, shared by all instances. It stays null while the resource array is
     * empty, so each call reads the resource again.
     */
    private static float[] SUPPORTED_SPEEDS;

    /**
     * Returns a new {1} array when there is no Context or the resource array is empty. Otherwise
     * it parses the array once, uses 1.0 for any entry it cannot read, and recycles the TypedArray
     * on both paths.
     */
    public static float[] getSupportedSpeed(Context context) {
        if (SUPPORTED_SPEEDS == null) {
            if (context == null) {
                return new float[]{1};
            }
            TypedArray speeds = context.getResources().obtainTypedArray(R.array.p4p_audio_player_speed);
            if (speeds != null && speeds.length() != 0) {
                SUPPORTED_SPEEDS = new float[speeds.length()];
                for (int i = 0; i < speeds.length(); i++) {
                    SUPPORTED_SPEEDS[i] = speeds.getFloat(i, 1.0f);
                }
                speeds.recycle();
            } else {
                if (speeds != null) {
                    speeds.recycle();
                }
                return new float[]{1};
            }
        }
        return SUPPORTED_SPEEDS;
    }

    /**
     * The speed last applied by setPlaybackRate or reported by the player; it keeps
     * onPlaybackParametersChanged from posting duplicate events.
     */
    protected float playbackSpeed;

    /**
     * mediaService must be non-null: initializePlayer asks it for the analytics listener right
     * away.
     */
    public AudioPlayer(Context context, BaseMediaBrowserService mediaService) {
        mContext = context;
        mService = new WeakReference(mediaService);
        initializePlayer();
        EventPoster.register("ev_downloads_changed", this);
    }

    /**
     * Builds the player with a default track selector and load control, attaches the service's
     * analytics listener if it has one, and applies the default speed at pitch 1. playWhenReady
     * starts true, but loadPlaylist sets it again on every load.
     */
    private void initializePlayer() {
        SimpleExoPlayer.Builder o = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(this.getContext()));

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext());

        o = o.setTrackSelector(trackSelector);
        o = o.setLoadControl(new DefaultLoadControl());

        SimpleExoPlayer exoPlayer = o.build();

        com.google.android.exoplayer2.analytics.PlaybackStatsListener m = getMediaService().getPlaybackStatsListener();
        if (m != null) {
            exoPlayer.addAnalyticsListener(m);
        }

        mExoPlayer = exoPlayer;
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(mExoPlayerEventListener);

        // The default index must fall inside the returned array, including the one-element
        // fallback. With no Context, both fall back, giving index 0 of {1}, which is speed 1.
        playbackSpeed = getSupportedSpeed(getContext())[getDefaultSpeedIndex(getContext())];
        PlaybackParameters audioPlaybackParams = new PlaybackParameters(playbackSpeed, 1.0f);
        mExoPlayer.setPlaybackParameters(audioPlaybackParams);

        mExoPlayer.setShuffleModeEnabled(false);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Ignores null and any view that is not a PlayerControlView. A negative show timeout keeps the
     * controls on screen, and control actions go through the service's dispatcher.
     */
    public void attachUi(View view) {
        if (view == null || !(view instanceof PlayerControlView)) {
            return;
        }
        PlayerControlView playerView = (PlayerControlView) view;
        playerView.setPlayer(mExoPlayer);
        playerView.setControlDispatcher(getMediaService().getControlDispatcher());
        playerView.setShowTimeoutMs(-1);
        playerView.show();
        addPlayerControlView(playerView);
    }

    /**
     * Compares the views by identity, so a view that is already attached is not added a second
     * time.
     */
    private void addPlayerControlView(PlayerControlView view) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == view) {
                return;
            }
        }
        mPlayerControls.add(new WeakReference(view));
    }

    /**
     * Unbinds the player from the view and drops its weak reference; the removal loop ignores a
     * view that was never attached.
     */
    public void detachUi(View view) {
        if (view == null || !(view instanceof PlayerControlView)) {
            return;
        }
        PlayerControlView playerView = (PlayerControlView) view;
        playerView.setShowTimeoutMs(-1);
        playerView.setPlayer(null);
        removePlayerControlView(playerView);
    }

    private void removePlayerControlView(PlayerControlView view) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == view) {
                mPlayerControls.remove(i);
                return;
            }
        }
    }

    /**
     * Loads itemsList and starts at item. If the same list is already loaded and active, it edits
     * the current timeline instead of reloading it. If item is not in itemsList, it is inserted at
     * the head of the caller's list. A new, ended or idle playlist goes through loadPlaylist and
     * posts playlist-changed.
     */
    protected void prepare(MediaItem item, List<MediaItem> itemsList, Bundle extras) {
        if (itemsList != null && item != null && !itemsList.contains(item)) {
            itemsList.add(0, item);
        }
        // A missing key or a value of -1 becomes C.TIME_UNSET, which ExoPlayer treats as the
        // item's default start position; a value of 0 stays 0.
        long startPosition = extras != null && extras.containsKey(PLAYBACK_POSITION) ? extras.getLong(PLAYBACK_POSITION) : -1;
        if (startPosition < 0) {
            startPosition = C.TIME_UNSET;
        }
        if (mAllItems != null && mAllItems.equals(itemsList)) {
            if (mPrevState != Player.STATE_ENDED && mPrevState != Player.STATE_IDLE) {
                MediaItem currentItem = getCurrentItem();
                if (currentItem != null && currentItem.equals(item)) {
                    // If the item is already current, only a seek happens. A positive position
                    // seeks within the item. Otherwise, with clear-from-queue set, the queued copy
                    // is moved to the head of the queue and the player seeks to the next window.
                    if (startPosition > 0) {
                        ((BasePlayer) mExoPlayer).seekTo(startPosition);
                    } else if (extras != null && extras.getBoolean(PLAYBACK_CLEAR_FROM_QUEUE, false)) {
                        boolean changed = changeItemInQueue(item, 0);
                        if (changed) {
                            int index = ((BasePlayer) mExoPlayer).getNextWindowIndex();
                            mExoPlayer.seekTo(index, startPosition);
                        }
                    }
                    return;
                }

                // getLastWindowIndex returns the last index, not a count: with 5 windows,
                // windowCount is 4. getNextWindowIndex is -1 when no window follows the current
                // one.
                Timeline timeline = mExoPlayer.getCurrentTimeline();
                int currentWindow = ((BasePlayer) mExoPlayer).getNextWindowIndex();
                int windowCount = timeline.getLastWindowIndex(false);

                if (currentWindow != -1) {
                    com.google.android.exoplayer2.MediaItem currentMediaItem = ((BasePlayer) mExoPlayer).getMediaItemAt(currentWindow);
                    // The next window holds a waiting queued item. The requested item is played
                    // there, and the windows after it are not touched.
                    if (currentMediaItem != null && (currentMediaItem.playbackProperties.tag instanceof QueueTag) && ((QueueTag) currentMediaItem.playbackProperties.tag).queued) {
                        if (currentMediaItem.mediaId.equalsIgnoreCase(item.getGuid())) {
                            mExoPlayer.seekTo(currentWindow, startPosition);
                        } else {
                            if (extras != null && extras.getBoolean(PLAYBACK_CLEAR_FROM_QUEUE, false)) {
                                boolean changed = changeItemInQueue(item, 0);
                                if (changed) {
                                    mExoPlayer.seekTo(currentWindow, startPosition);
                                    return;
                                }
                            }
                            // Otherwise a plain copy of item is inserted in front of the queue and
                            // played, so the queue still follows it.
                            com.google.android.exoplayer2.MediaItem mediaItemNew = createMediaItem(item, null);
                            mExoPlayer.addMediaItem(currentWindow, mediaItemNew);
                            mExoPlayer.seekTo(currentWindow, startPosition);
                        }
                        return;
                    }
                }

                // Drops every window after the current one, queued or not. For example, with
                // current window 1 and last index 4, windows 2 to 4 are removed.
                if (currentWindow >= 0 && currentWindow <= windowCount) {
                    mExoPlayer.removeMediaItems(currentWindow, windowCount + 1);
                }

                ArrayList<com.google.android.exoplayer2.MediaItem> newMediaItems = new ArrayList<>();
                // When item is non-null it is already in itemsList, which mAllItems equals, so the
                // rebuild starts at item's position and runs to the end of the playlist.
                for (int i = this.mAllItems.indexOf(item); i < this.mAllItems.size(); i++) {
                    MediaItem mediaItem = mAllItems.get(i);
                    com.google.android.exoplayer2.MediaItem mediaItemNew = createMediaItem(mediaItem, null);
                    newMediaItems.add(mediaItemNew);
                }

                // When there is no next window, nothing was removed above and nothing is added
                // here.
                if (currentWindow >= 0) {
                    mExoPlayer.addMediaItems(currentWindow, newMediaItems);
                    mExoPlayer.seekTo(currentWindow, 0);
                }

                return;
            }
        }
        // A null list is replaced by an empty one, so mAllItems is non-null after this path.
        List<MediaItem> list = itemsList != null ? itemsList : new ArrayList<MediaItem>();
        mAllItems = list;

        boolean autoplay = extras == null || extras.getBoolean(PLAYBACK_AUTOPLAY, true);
        loadPlaylist(list, mAllItems.indexOf(item), true, autoplay, startPosition);
        EventPoster.post(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
    }

    /**
     * Reloads only when the guids differ from mAllItems or the player is idle or ended; an
     * identical active list is left as it is. The start window is the next window index taken from
     * the old timeline.
     */
    protected void prepare(List<MediaItem> itemsList, Bundle extras) {
        long startPosition = extras != null && extras.containsKey(PLAYBACK_POSITION) ? extras.getLong(PLAYBACK_POSITION) : -1;
        if (startPosition < 0) {
            startPosition = C.TIME_UNSET;
        }
        if (mAllItems != null && checkPlaylistEquality(mAllItems, itemsList)) {
            if (mPrevState != Player.STATE_ENDED && mPrevState != Player.STATE_IDLE) {
                return;
            }
        }
        mAllItems = itemsList;

        boolean autoplay = extras == null || extras.getBoolean(PLAYBACK_AUTOPLAY, true);
        loadPlaylist(itemsList, ((BasePlayer) mExoPlayer).getNextWindowIndex(), true, autoplay, startPosition);
        EventPoster.post(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
    }

    /**
     * Compares guids position by position, ignoring case, and treats any exception from a null
     * item or guid as unequal. For example, [A, b] and [a, B] are equal, but [A, B] and [B, A] are
     * not.
     */
    protected boolean checkPlaylistEquality(List<MediaItem> oldList, List<MediaItem> newList) {
        if (oldList == null || newList == null) {
            return false;
        }
        if (oldList.size() != newList.size()) {
            return false;
        }
        try {
            for (int i = 0; i < oldList.size(); i++) {
                MediaItem oldItem = oldList.get(i);
                MediaItem newItem = newList.get(i);
                if (!oldItem.getGuid().equalsIgnoreCase(newItem.getGuid())) {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the whole timeline with untagged copies of the playlist, so any queue is dropped,
     * then prepares the player. If resetPosition is true or autoplay is false, the player is left
     * paused.
     */
    private void loadPlaylist(List<MediaItem> playlist, int startingItemIndex, boolean resetPosition, boolean autoplay, long playbackPosition) {

        ArrayList<com.google.android.exoplayer2.MediaItem> newMediaItems = new ArrayList<>();
        for (MediaItem mediaItem : playlist) {
            com.google.android.exoplayer2.MediaItem mediaItemNew = createMediaItem(mediaItem, null);
            newMediaItems.add(mediaItemNew);
        }

        mExoPlayer.setMediaItems(newMediaItems, startingItemIndex, playbackPosition);
        // The new timeline holds no queued items, so the saved playlist is no longer loaded.
        getMediaService().getPlaylistStorage().clearCachedId();

        mExoPlayer.prepare();

        if (resetPosition || !autoplay) {
            mExoPlayer.setPlayWhenReady(false);
        } else {
            mExoPlayer.setPlayWhenReady(true);
        }

        EventPoster.post(EV_AUDIO_PLAYER_STATE_CHANGED, null);
        EventPoster.post(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
    }

    /**
     * The media id is set to the guid, which getCurrentGuid, getItem and the queue scans compare
     * against. tag is a QueueTag for queued entries and null for the others.
     */
    private com.google.android.exoplayer2.MediaItem createMediaItem(MediaItem item, Object tag) {
        Uri uri;
        if (item.isDownloaded()) {
            uri = item.getMediaUri();
        } else {
            uri = item.getArtworkUri();
        }

        com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem.Builder();
        builder.setUri(uri);
        builder.setMediaId(item.getGuid());
        builder.setTag(tag);

        return builder.build();
    }

    /**
     * Lets the session follow and control mExoPlayer; a second call replaces the stored connector.
     */
    public void connectToMediaSession(MediaSessionCompat session) {
        mMediaSessionConnector = new MediaSessionConnector(session);
        mMediaSessionConnector.setPlayer(mExoPlayer);
    }

    /**
     * Returns null while mAllItems is null, even if the player still holds an item.
     */
    public String getCurrentGuid() {
        if (((BasePlayer) mExoPlayer).getCurrentMediaItem() != null && mAllItems != null) {
            return ((BasePlayer) mExoPlayer).getCurrentMediaItem().mediaId;
        }
        return null;
    }

    /**
     * Maps the current media id back to its MediaItem in mAllItems, or returns null when the id is
     * not known.
     */
    public MediaItem getCurrentItem() {
        return getItem(getCurrentGuid());
    }

    public float getPlaybackRate() {
        return playbackSpeed;
    }

    /**
     * Pitch stays at 1. The field is set before the player call, so onPlaybackParametersChanged
     * finds no change and posts nothing; this method posts the event itself.
     */
    public void setPlaybackRate(float playbackSpeed) {
        PlaybackParameters audioPlaybackParams = new PlaybackParameters(playbackSpeed, 1.0f);
        this.playbackSpeed = playbackSpeed;
        mExoPlayer.setPlaybackParameters(audioPlaybackParams);
        getMediaService().updateCurrentPlaybackSpeed(playbackSpeed);
        EventPoster.post(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public boolean getShuffleModeEnabled() {
        return mExoPlayer.getShuffleModeEnabled();
    }

    public void setShuffleModeEnabled(boolean enabled) {
        mExoPlayer.setShuffleModeEnabled(enabled);
    }

    public long getDuration() {
        return mExoPlayer.getDuration();
    }

    public long getPosition() {
        return mExoPlayer.getCurrentPosition();
    }

    /**
     * Requests playback, then reports the resume for the current item to the service; it always
     * returns true.
     */
    public boolean play() {
        ((BasePlayer) mExoPlayer).setPlayWhenReady(true);
        mService.get().trackPlaybackResume(getCurrentItem());
        return true;
    }

    /**
     * Reports the pause for the current item to the service, then stops playback.
     */
    public void pause() {
        mService.get().trackPlaybackPause(getCurrentItem());
        mExoPlayer.setPlayWhenReady(false);
    }

    /**
     * Seeks only within the current window.
     */
    public void seekTo(long positionMs) {
        ((BasePlayer) mExoPlayer).seekTo(((BasePlayer) mExoPlayer).getCurrentWindowIndex(), positionMs);
    }

    public List<MediaItem> getAllItems() {
        return mAllItems;
    }

    private BaseMediaBrowserService getMediaService() {
        return mService.get();
    }

    /**
     * Looks up a guid in mAllItems, ignoring case; the first match wins. getCurrentGuid returns
     * null while mAllItems is null, so getCurrentItem never runs this loop on a null list.
     */
    private MediaItem getItem(String guid) {
        if (guid == null) {
            return null;
        }
        for (MediaItem item : mAllItems) {
            if (guid.equalsIgnoreCase(item.getGuid())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds the first queued entry at or after the next window, by identity, and moves it and
     * every window after it to directly follow the current one. For example, with current window
     * 0, the queue head at 3 and last index 5, windows 3 to 5 move to position 1.
     */
    public void moveQueueToCurrentItem() {
        List<com.google.android.exoplayer2.MediaItem> queue = getQueuedItems();

        if (queue.isEmpty()) {
            return;
        }

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        int currentWindow = mExoPlayer.getCurrentWindowIndex() + 1;
        int windowCount = timeline.getLastWindowIndex(false);

        com.google.android.exoplayer2.MediaItem firstItem = queue.get(0);
        int firstWindow = -1;
        for (int i = currentWindow; i <= windowCount; i++) {
            if (((BasePlayer) mExoPlayer).getMediaItemAt(i) == firstItem) {
                firstWindow = i;
                break;
            }
        }

        if (firstWindow != -1) {
            mExoPlayer.moveMediaItems(firstWindow, windowCount + 1, currentWindow);
        }
    }

    /**
     * True only when a later window exists in timeline order.
     */
    public boolean canGoToNextTrack() {
        Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
        if (currentTimeline.isEmpty()) {
            return false;
        } else {
            return mExoPlayer.getCurrentWindowIndex() < currentTimeline.getWindowCount() - 1;
        }
    }

    /**
     * At the last window, it restarts that window at its default position and returns false.
     */
    public boolean goToNextTrack() {
        Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
        if (currentTimeline.isEmpty()) {
            Log.d(TAG, "goToNextTrack currentTimeline.isEmpty()");
            return false;
        }

        int currentWindow = mExoPlayer.getCurrentWindowIndex();
        Log.d(TAG, "goToNextTrack " + currentWindow + " window count " + currentTimeline.getWindowCount());
        if (currentWindow < currentTimeline.getWindowCount() - 1) {
            mExoPlayer.seekTo(currentWindow + 1, C.TIME_UNSET);
            return true;
        } else {
            mExoPlayer.seekTo(currentWindow, C.TIME_UNSET);
        }
        return false;
    }

    public boolean canGoToPrevTrack() {
        Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
        if (currentTimeline.isEmpty()) {
            return false;
        } else {
            return mExoPlayer.getCurrentWindowIndex() > 0;
        }
    }

    /**
     * Moves to the previous window only when one exists and the position is within the service's
     * threshold; otherwise it restarts the current window at 0. For example, with a 3000 ms
     * threshold in window 2, a position of 2000 ms goes to window 1 and 5000 ms restarts window 2.
     * It returns true unless the timeline is empty.
     */
    public boolean goToPrevTrack() {
        Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
        if (currentTimeline.isEmpty()) {
            Log.d(TAG, "goToPrevTrack currentTimeline.isEmpty()");
            return false;
        }

        int currentWindow = mExoPlayer.getCurrentWindowIndex();
        Log.d(TAG, "goToPrevTrack " + currentWindow + " window count " + currentTimeline.getWindowCount() + " position " + mExoPlayer.getCurrentPosition());
        if (currentWindow > 0 && mExoPlayer.getCurrentPosition() <= getMediaService().getMaxPositionForSeekToPrevious()) {
            mExoPlayer.seekTo(currentWindow - 1, C.TIME_UNSET);
        } else {
            ((BasePlayer) mExoPlayer).seekTo(0);
        }
        return true;
    }

    public int getState() {
        return mPrevState;
    }

    /**
     * Counts as playing whenever playback is requested, for example while buffering, and not only
     * while audio is actually being played.
     */
    public boolean isPlaying() {
        return ((BasePlayer) mExoPlayer).isPlaying() || mExoPlayer.getPlayWhenReady();
    }

    /**
     * Paused means ready with playback not requested. An idle or ended player with playback not
     * requested is neither playing nor paused by these tests.
     */
    public boolean isPaused() {
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && !mExoPlayer.getPlayWhenReady();
    }

    public boolean isLoading() {
        return mExoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public boolean isInQueue() {
        return mPlayingQueue;
    }

    /**
     * With clear, it forgets the playlist, tells the service there are no playlists, posts
     * item-changed and playlist-changed, and reports the stop at the current position. The player
     * is then stopped and reset. Without clear, only the player is stopped.
     */
    public void stop(boolean clear, int playbackEndReason) {
        if (clear) {
            mAllItems = null;
            mService.get().updateCurrentPlaylists(null);

            EventPoster.post(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

            if(mService != null && mService.get() != null) {
                mService.get().trackPlaybackStop(null, mExoPlayer.getCurrentPosition(), playbackEndReason);
            }
            EventPoster.post(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
        }
        mExoPlayer.stop(clear);
    }

    /**
     * Bound to the Looper of the thread that constructs the player, so the progress loop runs on
     * that thread.
     */
    private Handler handler = new Handler();
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
        }
    };

    /**
     * Reports progress to the content manager as a fraction of the duration, then reschedules
     * itself. While playing, the next tick lands on the next whole second of position, and a full
     * second is added if that is under 200 ms away. For example, a position of 12850 ms gives 150
     * ms, raised to 1150 ms. In other active states it ticks every second.
     */
    private void updateProgressBar() {
        long duration = mExoPlayer == null ? 0 : mExoPlayer.getDuration();
        final long position = mExoPlayer == null ? 0 : mExoPlayer.getCurrentPosition();

        if (duration > 0 && getMediaService() != null && getMediaService().getContentManager() != null) {
            getMediaService().getContentManager().updateProgress(getCurrentItem(), position / (float) duration, duration);
        }

        // Removing the pending tick first keeps at most one scheduled, since this runs both from
        // state changes and from the timer.
        handler.removeCallbacks(updateProgressAction);

        boolean liveStarted = getMediaService() != null && !getMediaService().isDestroyed();
        int playbackState = mExoPlayer == null ? Player.STATE_IDLE : mExoPlayer.getPlaybackState();
        if (liveStarted && playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            if (mExoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            handler.postDelayed(updateProgressAction, delayMs);
        }

        getMediaService().updateCurrentPosition(position, duration);
        EventPoster.post(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    /**
     * Inserts a QueueTag copy of item after the current window and after any entries already
     * waiting, so the queue plays in the order items were added. Everything after the new entry is
     * then dropped and rebuilt from mAllItems, starting after item's position. If item is not in
     * mAllItems, indexOf gives -1 and the whole playlist is appended. Without a playlist, it falls
     * back to prepare with no list.
     */
    public void addItemToQueue(MediaItem item, Bundle extras) {
        if (mAllItems == null) {
            prepare(item, null, extras);
            return;
        }

        com.google.android.exoplayer2.MediaItem mediaItemNew = createMediaItem(item, new QueueTag());

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        int windowCount = timeline.getLastWindowIndex(false);
        int currentWindow = mExoPlayer.getCurrentWindowIndex();

        // For example, with current window 2 and queued entries at 3 and 4, the scan stops at 5,
        // which becomes the insert position.
        int targetWindow = currentWindow + 1;
        while (targetWindow <= windowCount) {
            com.google.android.exoplayer2.MediaItem currentMediaItem = ((BasePlayer) mExoPlayer).getMediaItemAt(targetWindow);
            if ((currentMediaItem.playbackProperties.tag instanceof QueueTag) && ((QueueTag) currentMediaItem.playbackProperties.tag).queued) {
                ++targetWindow;
            } else {
                break;
            }
        }

        mExoPlayer.addMediaItem(targetWindow, mediaItemNew);
        // Recomputed because the insert added one window.
        windowCount = mExoPlayer.getCurrentTimeline().getLastWindowIndex(false);
        int selfInsertedWindowIndex = targetWindow + 1;
        if (selfInsertedWindowIndex <= windowCount) {
            mExoPlayer.removeMediaItems(selfInsertedWindowIndex, windowCount + 1);
        }

        // re-append the rest of the playlist after the queue
        ArrayList<com.google.android.exoplayer2.MediaItem> newMediaItems = new ArrayList<>();
        int trackIndex = mAllItems.indexOf(item);
        for (int i = trackIndex + 1; i < mAllItems.size(); i++) {
            MediaItem mediaItem = mAllItems.get(i);
            com.google.android.exoplayer2.MediaItem mediaItemNew2 = createMediaItem(mediaItem, null);
            newMediaItems.add(mediaItemNew2);
        }

        mExoPlayer.addMediaItems(selfInsertedWindowIndex, newMediaItems);

        getMediaService().updateCurrentPlaylists(getQueuedItems());
        EventPoster.post(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
        mService.get().trackAddToPlaylist(item);
    }

    /**
     * Scans the unbroken run of queued entries after the current window, moves the first entry
     * with item's guid to firstQueueIndex + increment, and returns whether one was found. An
     * increment of 0 puts it at the queue head. When the target or the old position is the last
     * queued slot, the windows behind the queue are rebuilt from mAllItems, starting after the
     * item now in that slot. Without a playlist, it prepares item alone and returns false.
     */
    public boolean changeItemInQueue(MediaItem item, int increment) {
        if (mAllItems == null) {
            prepare(item, null, null);
            return false;
        }

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();
        int windowCount = timeline.getLastWindowIndex(false);
        int firstQueueIndex = currentWindowIndex + 1;
        int itemQueueIndex = -1;
        int lastQueueIndex = -1;
        int targetIndex = -1;
        for (int i = firstQueueIndex; i <= windowCount; i++) {
            com.google.android.exoplayer2.MediaItem currentMediaItem = ((BasePlayer) mExoPlayer).getMediaItemAt(i);
            if ((currentMediaItem.playbackProperties.tag instanceof QueueTag) && ((QueueTag) currentMediaItem.playbackProperties.tag).queued) {
                // Only the first match moves. The scan then goes on over the changed timeline to
                // find where the queued run ends.
                if (itemQueueIndex == -1 && currentMediaItem.mediaId.equalsIgnoreCase(item.getGuid())) {
                    targetIndex = firstQueueIndex + increment;
                    mExoPlayer.moveMediaItem(i, targetIndex);
                    itemQueueIndex = i;
                }
                lastQueueIndex = i;
            } else {
                break;
            }
        }
        if (itemQueueIndex != -1) {
            if (targetIndex == lastQueueIndex || itemQueueIndex == lastQueueIndex) {
                mExoPlayer.removeMediaItems(lastQueueIndex + 1, windowCount + 1);
                com.google.android.exoplayer2.MediaItem currentItem = ((BasePlayer) mExoPlayer).getMediaItemAt(lastQueueIndex);
                MediaItem prevItem = getItem(currentItem.mediaId);
                if (prevItem != null) {
                    int trackIndex = mAllItems.indexOf(prevItem);
                    if (trackIndex != -1) {
                        ArrayList<com.google.android.exoplayer2.MediaItem> newMediaItems = new ArrayList<>();
                        for (int i = trackIndex + 1; i < mAllItems.size(); i++) {
                            MediaItem mediaItem = mAllItems.get(i);
                            com.google.android.exoplayer2.MediaItem mediaItemNew = createMediaItem(mediaItem, null);
                            newMediaItems.add(mediaItemNew);
                        }

                        mExoPlayer.addMediaItems(newMediaItems);
                    }
                }
            }

            getMediaService().updateCurrentPlaylists(getQueuedItems());
            EventPoster.post(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
            return true;
        }

        return false;
    }

    /**
     * Finds the last queued entry with item's guid in the run after the current window. An entry
     * before the end of the run is removed alone. The final entry is removed together with
     * everything after it, and the tail is rebuilt from mAllItems after the item just before it.
     * For example, with current window 2 and one queued entry at 3, removing it truncates from
     * window 3 and re-appends the playlist after the item at window 2.
     */
    public void removeItemFromQueue(MediaItem item) {
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        int windowCount = timeline.getLastWindowIndex(false);
        int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();
        int firstQueueIndex = currentWindowIndex + 1;
        int itemQueueIndex = -1;
        int lastQueueIndex = -1;
        for (int i = firstQueueIndex; i <= windowCount; i++) {
            com.google.android.exoplayer2.MediaItem currentItem = ((BasePlayer) mExoPlayer).getMediaItemAt(i);
            if ((currentItem.playbackProperties.tag instanceof QueueTag) && ((QueueTag) currentItem.playbackProperties.tag).queued) {
                if (currentItem.mediaId.equalsIgnoreCase(item.getGuid())) {
                    itemQueueIndex = i;
                }
                lastQueueIndex = i;
            } else {
                break;
            }
        }
        if (itemQueueIndex != -1) {
            if (itemQueueIndex < lastQueueIndex) {
                mExoPlayer.removeMediaItem(itemQueueIndex);
            } else if (itemQueueIndex == lastQueueIndex) {
                mExoPlayer.removeMediaItems(itemQueueIndex, windowCount + 1);
                com.google.android.exoplayer2.MediaItem currentItem = ((BasePlayer) mExoPlayer).getMediaItemAt(itemQueueIndex - 1);
                MediaItem prevItem = getItem(currentItem.mediaId);
                if (prevItem != null) {
                    int trackIndex = mAllItems.indexOf(prevItem);
                    if (trackIndex != -1) {
                        ArrayList<com.google.android.exoplayer2.MediaItem> newMediaItems = new ArrayList<>();
                        for (int i = trackIndex + 1; i < mAllItems.size(); i++) {
                            MediaItem mediaItem = mAllItems.get(i);
                            com.google.android.exoplayer2.MediaItem mediaItemNew = createMediaItem(mediaItem, null);
                            newMediaItems.add(mediaItemNew);
                        }

                        mExoPlayer.addMediaItems(newMediaItems);
                    }
                }
            }

            getMediaService().updateCurrentPlaylists(getQueuedItems());
            EventPoster.post(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
        }
    }

    /**
     * Collects every still-waiting queued entry from the next window to the end, not only the
     * unbroken run. The result is empty for an empty timeline or when there is no next window.
     */
    public List<com.google.android.exoplayer2.MediaItem> getQueuedItems() {
        ArrayList<com.google.android.exoplayer2.MediaItem> queue = new ArrayList<>();

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return queue;
        }
        if (((BasePlayer) mExoPlayer).getNextWindowIndex() == -1) {
            return queue;
        }

        for (int i = ((BasePlayer) mExoPlayer).getNextWindowIndex(); i <= timeline.getLastWindowIndex(false); i++) {
            com.google.android.exoplayer2.MediaItem currentItem = ((BasePlayer) mExoPlayer).getMediaItemAt(i);
            if ((currentItem.playbackProperties.tag instanceof QueueTag) && ((QueueTag) currentItem.playbackProperties.tag).queued) {
                queue.add(currentItem);
            }
        }

        return queue;
    }

    @Override
    public boolean uiEvent(String event, Object obj) {
        if (event.equals("ev_downloads_changed")) {
            MediaItem currentItem = getCurrentItem();
            if (currentItem == null) {
                return true;
            }
            if (obj != null && !(obj instanceof MediaItem)) {
                return true;
            }
            Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED " + obj);
            boolean shouldChangePlaylist = false;
            if (obj == null) {
                shouldChangePlaylist = true;
                Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED shouldChangePlaylist1");
            } else if (currentItem.equals(obj)) {
                // Compares the URI the player is using with the one createMediaItem would choose
                // for the item now.
                Uri currentLocation = ((BasePlayer) mExoPlayer).getCurrentMediaItem().playbackProperties.uri;
                Uri newLocation = currentItem.isDownloaded() ? currentItem.getMediaUri() : currentItem.getArtworkUri();

                Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED newUri " + newLocation);
                Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED oldUri " + currentLocation);

                if (!newLocation.equals(currentLocation)) {
                    shouldChangePlaylist = true;
                    Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED shouldChangePlaylist2");
                }
            } else if (mAllItems != null && mAllItems.contains(obj)) {
                mNeedsReloadPlaylistAfterChangeItem = true;
                Log.d(TAG, "uiEvent EV_DOWNLOADS_CHANGED mNeedsReloadPlaylistAfterChangeItem");
            }

            if (shouldChangePlaylist) {
                reloadPlaylist();
            }
        }
        return true;
    }

    /**
     * Clears the deferred-reload flag that uiEvent sets and onTracksChanged checks.
     */
    private void reloadPlaylist() {
        Log.d(TAG, "reloadPlaylist isPlaying() " + isPlaying());
        Log.d(TAG, "reloadPlaylist mNeedsReloadPlaylistAfterChangeItem " + mNeedsReloadPlaylistAfterChangeItem);
        mNeedsReloadPlaylistAfterChangeItem = false;
    }
    /**
     * Set by uiEvent when a playlist item other than the current one changes, and checked in
     * onTracksChanged.
     */
    private boolean mNeedsReloadPlaylistAfterChangeItem = false;
}
