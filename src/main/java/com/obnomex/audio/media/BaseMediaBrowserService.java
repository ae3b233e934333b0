/*
 * Runs the audio player as a media browser service. onCreate makes one shared AudioPlayer and a
 * media session whose callback handler takes transport commands, then subscribes to player and
 * search events by name. uiEvent reacts to those events: it moves the service in and out of the
 * foreground, publishes playback state and broadcasts search result ids. Play, pause, close and
 * search commands arrive as start intents, and the suffix of the action picks either a session
 * transport call or a content search. Content, download and playlist managers are built lazily
 * through factory methods, and playback time trackers are called under a lock on their shared
 * list.
 */
package com.obnomex.audio.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ControlDispatcher;
import com.obnomex.audio.HtmlUtils;
import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.audio.content.ContentManager;
import com.obnomex.audio.content.playlist.PlaylistStore;
import com.obnomex.audio.content.playlist.SharedPrefsPlaylistStore;
import com.obnomex.audio.content.tracking.PlaybackTimeTracker;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.netzindianer.lr.R;

/**
 * Subclasses must supply the main activity, the dismiss receiver, the application id and the
 * content and download manager factories; every other factory or hook has a default they may
 * override.
 */
public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements EventListener {

    /**
     * onStartCommand matches these action strings with endsWith, so any prefix in front of them
     * still reaches the same branch.
     */
    public static final String MEDIA_BROWSER_PLAY_ACTION = ".mediabrowser.action.PLAY";
    public static final String MEDIA_BROWSER_PAUSE_ACTION = ".mediabrowser.action.PAUSE";
    public static final String MEDIA_BROWSER_CLOSE_PLAYER = ".mediabrowser.action.CLOSE_PLAYER";
    public static final String MEDIA_BROWSER_SEARCH = ".mediabrowser.action.SEARCH";
    private static final String TAG = "BaseMediaBrowserService";
    /**
     * Root id given to clients that allowBrowsing rejects; onLoadChildren answers it with an empty
     * list.
     */
    private static final String EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    /**
     * Playing flag of the last notification actually built; uiEvent compares the player's state
     * against it, so the foreground is started or stopped only when playback flips.
     */
    protected boolean mLastNotificationPlaying = false;
    protected BroadcastReceiver mBecomingNoisyReceiver;
    protected NotificationChannel mMediaPlayerNotificationChannel;
    protected MediaSessionCompat mMediaSession;

    /**
     * Set at the very end of onDestroy; uiEvent refuses every event once it is true.
     */
    private boolean mIsDestroyed = false;
    /**
     * Static, so the player is shared across service instances; onCreate creates it only while it
     * is null, and onDestroy clears it.
     */
    protected static AudioPlayer mPlayer;
    protected MediaSessionCallback mMediaSessionHandler;
    protected PlaybackStateCompat.Builder mStateBuilder;

    protected ControlDispatcher mControlDispatcher;

    /**
     * Every method here that reads or changes this list synchronizes on the list itself.
     */
    protected List<PlaybackTimeTracker> mTrackers = new ArrayList<>();

    /**
     * Intent extras read by the search branch of onStartCommand; a missing document id becomes -1.
     */
    public static final String EXTRA_SEARCH_PHRASE = "searchPhrase";
    public static final String EXTRA_SEARCH_DOCUMENT_ID = "searchDocumentId";

    protected ContentManager contentManager;
    protected ContentDownloadManager downloadManager;

    protected PlaylistStore playlistStorage;

    /**
     * Keys that updateCurrentPosition writes into the playback state extras, so session clients
     * can read position and duration.
     */
    public static final String EXTRAS_PLAYBACK_POSITION = "playbackPosition";
    public static final String EXTRAS_PLAYBACK_DURATION = "playbackDuration";

    protected long getRewindMillis() {
        return TimeUnit.SECONDS.toMillis(15);
    }

    protected long getFastForwardMillis() {
        return TimeUnit.SECONDS.toMillis(15);
    }

    protected long getMaxPositionForSeekToPrevious() {
        return TimeUnit.SECONDS.toMillis(10);
    }

    public static final String METADATA_KEY_DISPLAY_RESSORT = "android.media.metadata.DISPLAY_RESSORT";
    public static final String METADATA_KEY_DISPLAY_PARENT_NAME = "android.media.metadata.DISPLAY_PARENT_NAME";

    public static final long RESUME_POSITION = -2;

    /**
     * Stores the playlist as its media ids in order under "playlist", together with the start
     * position and the autoplay flag. For example, items with ids a and b give [a, b]. A null
     * playlist leaves out the id list, so only the two scalar keys are set.
     */
    public static Bundle createPlaybackBundle(List<? extends MediaItem> playlist, long startingPosition, boolean allowPlayback) {
        Bundle ret = new Bundle();

        if (playlist != null) {
            ArrayList<String> playlistIds = new ArrayList<>();
            for (MediaItem item : playlist) {
                playlistIds.add(item.getMediaId());
            }
            ret.putStringArrayList("playlist", playlistIds);
        }
        ret.putLong("playback_position", startingPosition);
        ret.putBoolean("playback_autoplay", allowPlayback);

        return ret;
    }

    /**
     * Puts only the start position, under the same key that createPlaybackBundle uses.
     */
    public static Bundle createPlaylistAction(long startingPosition) {
        Bundle ret = new Bundle();
        ret.putLong("playback_position", startingPosition);

        return ret;
    }

    /**
     * Default hook that answers true; subclasses may override it.
     */
    public boolean shouldResetOnPlaylistEnd() {
        return true;
    }

    /**
     * Static accessor; it returns null before the first onCreate and after onDestroy.
     */
    public static AudioPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Creates the control dispatcher.
     *
     * @return The control dispatcher.
     */
    protected ControlDispatcher createControlDispatcher() {
        return new PreviousSeekPolicy(this);
    }

    /**
     * Built on the first call and reused afterwards; unlike getContentManager, it is not
     * synchronized.
     */
    public ControlDispatcher getControlDispatcher() {
        if (mControlDispatcher == null) {
            mControlDispatcher = createControlDispatcher();
        }
        return mControlDispatcher;
    }

    protected MediaSessionCallback createMediaSessionCallbackHandler() {
        return new MediaSessionCallback(this);
    }

    /**
     * Intent that opens the subclass's main activity; the notification wraps it as its content
     * intent.
     */
    protected Intent createAppOpenIntent() {
        return new Intent(getBaseContext(), getMainActivityClass());
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver();

    protected abstract String getApplicationId();

    public abstract ContentManager createContentManager(Context ctx);

    public abstract ContentDownloadManager createContentDownloadManager(Context ctx);

    public PlaylistStore createPlaylistStorage(Context ctx) {
        return new SharedPrefsPlaylistStore(ctx);
    }

    /**
     * The notification id is also the request code, so each notification id gets its own broadcast
     * PendingIntent.
     */
    protected PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, getNotificationDissmisedReceiver());
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    protected AudioPlayer createAudioPlayer() {
        return new AudioPlayer(getBaseContext(), this);
    }

    /**
     * Reads the static player at call time, so the player must already exist; onCreate creates the
     * player before this is called.
     */
    protected BroadcastReceiver createBecomingNoisyReceiver() {
        return new PlayerBecomingNoisyReceiver(BaseMediaBrowserService.getPlayer());
    }

    /**
     * The default returns null, and onCreate then registers no tracker.
     */
    public PlaybackTimeTracker createTimeTracker(BaseMediaBrowserService baseService) {
        return null;
    }

    /**
     * Empty hook; subclasses may use it to add fields to a metadata builder for an item.
     */
    public void customizeMetadata(MediaMetadataCompat.Builder builder, MediaItem item) {

    }

    /**
     * Built lazily from the base context on first use; getContentDownloadManager follows the same
     * pattern.
     */
    public PlaylistStore getPlaylistStorage() {
        if (playlistStorage == null) {
            playlistStorage = createPlaylistStorage(getBaseContext());
        }
        return playlistStorage;
    }

    public ContentDownloadManager getContentDownloadManager() {
        if (downloadManager == null) {
            downloadManager = createContentDownloadManager(getBaseContext());
        }
        return downloadManager;
    }

    /**
     * The manager is created once, and isReady is called only at that moment. Its result is
     * ignored. Synchronized, as a background load may ask for it first.
     */
    public synchronized ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = createContentManager(getBaseContext());
            contentManager.isReady();
        }
        return contentManager;
    }

    public BroadcastReceiver getBecomingNoisyReceiver() {
        return mBecomingNoisyReceiver;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A service created after onDestroy cleared the static player makes a new one here.
        if (mPlayer == null) {
            mPlayer = createAudioPlayer();
        }

        // uiEvent dispatches on these same event names, so renaming an event means changing both
        // places.
        EventPoster.register("evAudioPlayerStateChanged", this);
        EventPoster.register("evAudioPlayerTrackEnded", this);
        EventPoster.register("evAudioPlayerError", this);
        EventPoster.register("evAudioPlayerQueueEndedPrevious", this);
        EventPoster.register("evAudioPlayerQueueEndedNext", this);
        EventPoster.register("evAudioSearchResultsChanged", this);
        EventPoster.register("evAudioFinalSearchResults", this);

        mMediaSession = new MediaSessionCompat(getBaseContext(), BaseMediaBrowserService.class.getSimpleName());
        // With these flags the session receives media buttons, transport controls and queue
        // commands.
        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The initial actions include pause; setMediaPlaybackState later replaces that set with
        // one that has play-from-media-id and no separate pause.
        mStateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE);

        mMediaSession.setPlaybackState(mStateBuilder.build());

        mMediaSessionHandler = createMediaSessionCallbackHandler();
        mMediaSession.setCallback(mMediaSessionHandler, null);

        // Publishing the session token lets connected browsers build controllers for this session.
        setSessionToken(mMediaSession.getSessionToken());

        // The receiver is only created here; uiEvent unregisters it when a player error occurs.
        mBecomingNoisyReceiver = createBecomingNoisyReceiver();

        PlaybackTimeTracker tracker = createTimeTracker(this);
        if (tracker != null) {
            addTimeTracker(tracker);
        }
    }

    /**
     * Null and already-present trackers are ignored, so adding the same tracker twice still gives
     * it each event once.
     */
    public void addTimeTracker(PlaybackTimeTracker tracker) {
        synchronized (mTrackers) {
            if (tracker != null && !mTrackers.contains(tracker)) {
                mTrackers.add(tracker);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The session is cleared, deactivated and detached from its handler before it is released,
        // so no further commands reach the handler; progress is saved before super.onDestroy.
        mMediaSession.setMetadata(null);
        mMediaSession.setActive(false);
        mMediaSession.setCallback(null, null);
        mMediaSessionHandler.release();
        mMediaSession.release();

        if (contentManager != null) {
            contentManager.saveProgress();
        }

        super.onDestroy();

        mStateBuilder = null;
        mBecomingNoisyReceiver = null;
        mMediaSession = null;
        mMediaSessionHandler = null;
        // Clearing the static player lets the next onCreate build a fresh one.
        mPlayer = null;

        // mMediaSession is already null at this point, so getForegroundNotification returns null
        // and stopForegroundPlay cancels the notification. Any throw is swallowed so that
        // mIsDestroyed is still set.
        try {
            stopForegroundPlay(true);
        } catch (Throwable thr) {

        }
        mIsDestroyed = true;
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    /**
     * Only this app's own package may browse; every other client gets the empty root.
     */
    protected boolean allowBrowsing(String clientPackageName, int clientUid) {
        // (Optional) Control the level of access for the specified package name.
        // You'll need to write your own logic to do this.
        return clientPackageName.equals(getPackageName());
    }

    /**
     * Allowed clients get the app name string as their root id, and onLoadChildren answers that id
     * with an empty list.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if (allowBrowsing(clientPackageName, clientUid)) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(com.cleverpush.R.string.app_name), null);
        } else {
            return new MediaBrowserServiceCompat.BrowserRoot(EMPTY_MEDIA_ROOT_ID, null);
        }
    }

    @Override
    public void onLoadChildren(String parentMediaId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

        // Both roots get an empty list; any other parent id gets a null result.
        if (TextUtils.equals(EMPTY_MEDIA_ROOT_ID, parentMediaId) || TextUtils.equals(getString(com.cleverpush.R.string.app_name), parentMediaId)) {
            result.sendResult(new ArrayList<>());
            return;
        }

        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch checks for a non-null action before calling endsWith. Commands go through
        // the session's own controller, so they reach the callback handler the same way external
        // commands do.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_PAUSE_ACTION)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().pause();
            }

        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_PLAY_ACTION)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().play();
            }

        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_CLOSE_PLAYER)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().stop();
            }

        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_SEARCH)) {

            // This may create the content manager. The search runs only if the manager exists and
            // getExecutor is not null.
            ContentManager cm = getContentManager();

            if (cm != null && cm.getExecutor() != null) {
                String query = intent.getStringExtra(EXTRA_SEARCH_PHRASE);
                int searchDocumentId = intent.getIntExtra(EXTRA_SEARCH_DOCUMENT_ID, -1);

                // getContentManager returns the same instance that was checked just above.
                getContentManager().startSearch(query, searchDocumentId);
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (BaseMediaBrowserService.getPlayer() != null) {
                BaseMediaBrowserService.getPlayer().stop(true, 2);
            }
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        } catch (Throwable e) {
        }

        getContentDownloadManager().cancelDownloads();
    }

    /**
     * getClass gives the runtime subclass, so the concrete service is the one started; any failure
     * to start is swallowed.
     */
    public void start() {
        try {
            Intent x = new Intent(getApplicationContext(), getClass());
            startService(x);
        } catch (Throwable thr) {
        }
    }

    /**
     * Returns null while the session, its controller or its metadata is missing. When playing, the
     * actions are previous, play/pause and next, so compact view shows indices 0, 1 and 2. When
     * paused, only play/pause is added, at index 0.
     */
    public Notification getForegroundNotification(boolean isPlaying) {
        if (mMediaSession == null) {
            return null;
        }

        MediaControllerCompat controller = mMediaSession.getController();
        if (controller == null) {
            return null;
        }

        MediaMetadataCompat meta = controller.getMetadata();
        if (meta == null) {
            return null;
        }

        MediaDescriptionCompat desc = meta.getDescription();

        Intent openIntent = createAppOpenIntent();
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(getBaseContext(), -1, openIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent playPausePendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), getForegroundNotificationChannelId());
        notificationBuilder.setContentTitle(desc.getTitle());
        notificationBuilder.setContentText(desc.getSubtitle());
        notificationBuilder.setSubText(desc.getDescription());
        notificationBuilder.setLargeIcon(desc.getIconBitmap());
        notificationBuilder.setContentIntent(pendingOpenIntent);
        // The dismiss broadcast uses the foreground notification id as its request code.
        notificationBuilder.setDeleteIntent(createOnDismissedIntent(getBaseContext(), R.id.mediaBrowserServiceForegroundNotificationId));
        notificationBuilder.setVisibility(1);

        notificationBuilder.setSmallIcon(android.R.drawable.ic_media_play);
        notificationBuilder.setColor(HtmlUtils.resolveThemeAttribute(this, R.attr.color_p4pAudio_notification_accent));

        if (isPlaying) {
            PendingIntent prevIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_previous_48dp_filled, getString(R.string.p4p_audio_notification_prev_track), prevIntent));
        }

        notificationBuilder.addAction(new NotificationCompat.Action(isPlaying ? R.drawable.ic_pause_48dp_filled : R.drawable.ic_play_arrow_48dp_filled, getString(isPlaying ? R.string.p4p_audio_notification_pause : R.string.p4p_audio_notification_play), playPausePendingIntent));

        if (isPlaying) {
            PendingIntent nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_next_48dp_filled, getString(R.string.p4p_audio_notification_next_track), nextIntent));
        }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mMediaSession.getSessionToken());
        mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
        if (isPlaying) {
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
        } else {
            mediaStyle.setShowActionsInCompactView(0);
        }

        notificationBuilder.setStyle(mediaStyle);

        // The flag is set only when a notification is actually built, so a null return leaves it
        // unchanged and the next state change tries again.
        mLastNotificationPlaying = isPlaying;

        return notificationBuilder.build();
    }

    /**
     * On API 26 and later, this reuses the cached channel, then a channel already registered under
     * the id, and only otherwise creates a silent channel without lights or vibration. Older
     * versions have no channels and get "miscellaneous".
     */
    protected String getForegroundNotificationChannelId() {
        String id = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mMediaPlayerNotificationChannel = notificationManager.getNotificationChannel("mediaPlayerForegroundNotification");
            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            }

            mMediaPlayerNotificationChannel = new NotificationChannel("mediaPlayerForegroundNotification", "Media player", NotificationManager.IMPORTANCE_DEFAULT);
            mMediaPlayerNotificationChannel.setDescription("Displays media player status and playback controls.");
            mMediaPlayerNotificationChannel.enableLights(false);
            mMediaPlayerNotificationChannel.setSound(null, null);
            mMediaPlayerNotificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mMediaPlayerNotificationChannel);

            id = mMediaPlayerNotificationChannel.getId();
        } else {
            id = "miscellaneous";
        }

        return id;
    }

    /**
     * When no notification can be built, the service does not enter the foreground.
     */
    public void startForegroundPlay() {
        Notification n = getForegroundNotification(true);
        if (n != null) {
            startForeground(R.id.mediaBrowserServiceForegroundNotificationId, n);
        }
    }

    /**
     * With true, the notification is removed. With false, the service leaves the foreground but
     * posts a paused notification under the same id so the controls stay visible; if none can be
     * built, the notification is cancelled.
     */
    public void stopForegroundPlay(boolean stopForegroundService) {
        stopForeground(stopForegroundService);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = getForegroundNotification(false);
        if (n != null && !stopForegroundService) {
            mNotificationManager.notify(R.id.mediaBrowserServiceForegroundNotificationId, n);
        } else {
            mNotificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        }
    }

    protected MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    /**
     * A missing session, controller or playback state anywhere along the chain gives -1.
     */
    protected long getCurrentPosition() {
        try {
            return mMediaSession.getController().getPlaybackState().getPosition();
        } catch (Throwable thr) {

        }
        return -1;
    }

    @Override
    public boolean uiEvent(String aEvent, Object aParams) {
        // Events that arrive after onDestroy get false; every other event, handled or not, gets
        // true.
        if(isDestroyed()) {
            return false;
        }

        if (aEvent.equals("evAudioPlayerTrackEnded")) {
            if (getMediaSession() != null
                    && getMediaSession().getController() != null) {
                getMediaSession().getController().getTransportControls();
                getMediaSession().getController().getTransportControls().stop();
            }

        } else if (aEvent.equals("evAudioPlayerError")) {
            // On error the player is stopped and the noisy receiver unregistered; unregistering a
            // receiver that is not registered throws, which is swallowed. The session then shows
            // STATE_ERROR and a paused notification stays.
            if (BaseMediaBrowserService.getPlayer() != null) {
                BaseMediaBrowserService.getPlayer().stop(false, -1);
            }

            try {
                unregisterReceiver(getBecomingNoisyReceiver());
            } catch (Throwable thr) {

            }
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
            stopForegroundPlay(false);

        } else if (aEvent.equals("evAudioPlayerStateChanged")) {
            boolean isPlaying = getPlayer() != null && getPlayer().isPlaying();

            // Repeated state events with no play/pause change do nothing. On stop, having no
            // player or no current item passes true, which removes the notification; otherwise a
            // paused notification remains.
            if (isPlaying != mLastNotificationPlaying && mMediaSession != null) {

                if (isPlaying) {
                    startForegroundPlay();
                } else {
                    stopForegroundPlay(getPlayer() == null || getPlayer().getCurrentItem() == null);
                }
            }
        } else if (aEvent.equals("evAudioSearchResultsChanged") || aEvent.equals("evAudioFinalSearchResults")) {

            // The payload must be a list of MediaItem, and items with a null id are skipped.
            // Partial results are broadcast as SEARCH_RESULT_RECEIVED and final ones as
            // FINAL_SEARCH_RESULT_RECEIVED, each behind the application id prefix.
            List<MediaItem> items = (List<MediaItem>) aParams;
            if (items != null) {
                try {
                    ArrayList<String> ids = new ArrayList<>();
                    for (MediaItem o : items) {
                        String id = o.getMediaId();
                        if (id != null) {
                            ids.add(id);
                        }
                    }

                    Intent evData = new Intent(getApplicationId() + (aEvent.equals("evAudioSearchResultsChanged") ? ".audio.SEARCH_RESULT_RECEIVED" : ".audio.FINAL_SEARCH_RESULT_RECEIVED"));
                    evData.putStringArrayListExtra("audio.search.results", ids);
                    sendBroadcast(evData);
                } catch (Throwable thr) {

                }
            }

        } else if (aEvent.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious")
                || aEvent.equalsIgnoreCase("evAudioPlayerQueueEndedNext")) {

            trackEndPlaylist();
        }
        return true;
    }

    /**
     * Does nothing once onDestroy has cleared the builder or the session. The position comes from
     * getCurrentPosition, so it is -1 when the controller has no state, and the speed is fixed at
     * 1.0.
     */
    public void setMediaPlaybackState(int state) {
        if (mStateBuilder != null && mMediaSession != null) {
            mStateBuilder.setActions(
                    PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            );
            mStateBuilder.setState(state, getCurrentPosition(), 1.0f);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }


    /**
     * Each track method walks the tracker list under its lock, so addTimeTracker cannot change the
     * list in the middle of a loop.
     */
    public void trackPlaybackStop(MediaItem item, long position, int playerPlaybackSpeed) {
        synchronized (mTrackers) {
            for (PlaybackTimeTracker tracker : mTrackers) {
                tracker.stopTracking(item, playerPlaybackSpeed);
            }
        }
    }

    public void trackPlaybackPause(MediaItem item) {
        synchronized (mTrackers) {
            for (PlaybackTimeTracker tracker : mTrackers) {
                tracker.pauseTracking(item);
            }
        }
    }

    public void trackPlaybackResume(MediaItem item) {
        synchronized (mTrackers) {
            for (PlaybackTimeTracker tracker : mTrackers) {
                tracker.resumeTracking(item);
            }
        }
    }

    public void trackAddToPlaylist(MediaItem item) {
        synchronized (mTrackers) {
            for (PlaybackTimeTracker tracker : mTrackers) {
                Objects.requireNonNull(tracker);
            }
        }
    }

    public void trackEndPlaylist() {
        synchronized (mTrackers) {
            for (PlaybackTimeTracker tracker : mTrackers) {
                Objects.requireNonNull(tracker);
            }
        }
    }

    public void trackPlaybackStart(MediaItem item, long offset, int playerPlaybackSpeed) {
        synchronized (mTrackers) {
            for (PlaybackTimeTracker tracker : mTrackers) {
                tracker.switchMedia(item, offset, playerPlaybackSpeed);
            }
        }
    }

    /**
     * The player's state overrides the stored one when it is playing or paused; for example, a
     * stored buffering state becomes STATE_PLAYING. Otherwise the stored state is kept. The
     * player's rate replaces the stored speed, and the existing extras are reused so their other
     * keys survive.
     */
    protected void updateCurrentPosition(long position, long totalDuration) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            PlaybackStateCompat pState = mMediaSession.getController().getPlaybackState();

            float playbackRate = pState.getPlaybackSpeed();
            AudioPlayer player = BaseMediaBrowserService.getPlayer();
            if (player != null) {
                playbackRate = player.getPlaybackRate();
            }

            int state = pState.getState();
            if (player.isPlaying()) {
                state = PlaybackStateCompat.STATE_PLAYING;
            } else if (player.isPaused()) {
                state = PlaybackStateCompat.STATE_PAUSED;
            }

            mStateBuilder.setState(state, position, playbackRate);

            Bundle extras = pState.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putLong(EXTRAS_PLAYBACK_POSITION, position);
            extras.putLong(EXTRAS_PLAYBACK_DURATION, totalDuration);
            mStateBuilder.setExtras(extras);

            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }

    /**
     * Keeps the session's current state and position and changes only the speed.
     */
    protected void updateCurrentPlaybackSpeed(float playbackRate) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            PlaybackStateCompat pState = mMediaSession.getController().getPlaybackState();
            mStateBuilder.setState(pState.getState(), pState.getPosition(), playbackRate);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }

    /**
     * A null list clears the cached playlist id and the session queue. Otherwise each item becomes
     * a queue entry holding only its media id, with its hashCode as the queue id. The ids are
     * saved under the current item's content id, or not saved at all when there is no current
     * item. Both casts need the store to be a SharedPrefsPlaylistStore, as the default
     * createPlaylistStorage makes.
     */
    protected void updateCurrentPlaylists(List<com.google.android.exoplayer2.MediaItem> items) {
        if (items == null) {
            ((SharedPrefsPlaylistStore) getPlaylistStorage()).clearCachedId();
            mMediaSession.setQueue(null);
        } else {
            ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
            ArrayList<String> ids = new ArrayList<>();
            for (com.google.android.exoplayer2.MediaItem listItem : items) {
                MediaDescriptionCompat.Builder descBuilder = new MediaDescriptionCompat.Builder();
                descBuilder.setMediaId(listItem.mediaId);
                MediaDescriptionCompat desc = descBuilder.build();
                queue.add(new MediaSessionCompat.QueueItem(desc, listItem.hashCode()));
                ids.add(listItem.mediaId);
            }

            MediaItem item = getPlayer().getCurrentItem();
            if (item != null) {
                PlaylistStore storage = getPlaylistStorage();
                ((SharedPrefsPlaylistStore) storage).savePlaylist(item.getContentId(), ids);
            }

            mMediaSession.setQueue(queue);
        }
    }

    /**
     * Default returns null; subclasses may supply a stats listener.
     */
    protected com.google.android.exoplayer2.analytics.PlaybackStatsListener getPlaybackStatsListener() {
        return null;
    }
}
