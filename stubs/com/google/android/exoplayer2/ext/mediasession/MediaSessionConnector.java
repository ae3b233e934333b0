// Stands in for ExoPlayer's MediaSessionConnector (extension-mediasession, not served for 2.14):
// connects a player to a MediaSessionCompat. The session's transport controls drive the player, and
// the session's playback state follows the player's.
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {
    public final MediaSessionCompat mediaSession;
    @Nullable
    private Player player;
    private final ComponentListener componentListener = new ComponentListener();

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /**
     * Unlike ExoPlayer's connector, which requires the player's application looper to be the
     * calling thread's, this stub checks no looper; it posts session callbacks on the current
     * looper, or the main one when the thread has none.
     */
    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            mediaSession.setCallback(componentListener, new Handler(looper));
        } else {
            mediaSession.setCallback(null);
        }
        invalidateMediaSessionPlaybackState();
    }

    public void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (player == null) {
            mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0).build());
            return;
        }
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO;
        // Here the skip actions follow the player's own hasNext and hasPrevious; ExoPlayer's
        // connector offers them only through a queue navigator, which this stub has no way to set.
        if (player.hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (player.hasPrevious()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        float speed = player.getPlaybackParameters().speed;
        mediaSession.setPlaybackState(builder
                .setActions(actions)
                .setBufferedPosition(player.getBufferedPosition())
                .setState(sessionState(player), player.getCurrentPosition(), player.isPlaying() ? speed : 0f)
                .build());
    }

    /**
     * A failed player is not turned into STATE_ERROR here as ExoPlayer's connector does; idle and
     * any failed state give STATE_NONE.
     */
    private static int sessionState(Player player) {
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    private final class ComponentListener extends MediaSessionCompat.Callback implements Player.Listener {
        @Override
        public void onEvents(Player player, Player.Events events) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onPlay() {
            if (player == null) {
                return;
            }
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(player.getCurrentWindowIndex(), 0);
            }
            player.play();
        }

        @Override
        public void onPause() {
            if (player != null) {
                player.pause();
            }
        }

        @Override
        public void onSeekTo(long position) {
            if (player != null) {
                player.seekTo(position);
            }
        }

        @Override
        public void onSkipToNext() {
            if (player != null && player.hasNext()) {
                player.next();
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (player != null && player.hasPrevious()) {
                player.previous();
            }
        }

        @Override
        public void onStop() {
            if (player != null) {
                player.stop();
            }
        }
    }
}
