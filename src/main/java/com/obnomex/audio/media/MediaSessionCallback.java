/*
 * Turns media session callbacks and hardware media buttons into calls on the AudioPlayer of a
 * weakly held BaseMediaBrowserService. Play, prepare, seek and skip first need granted audio
 * focus; they then start the service, activate the session, register the becoming-noisy receiver
 * and publish a playback state, and pause and stop undo these steps. createMetaData publishes text
 * metadata at once and publishes it again with artwork once Glide has loaded the image. A
 * transient focus loss sets mPlayOnAudioFocus so that the next gain resumes playback, and an
 * evAudioPlayerItemChanged event rebuilds the metadata.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.audio.content.playlist.PlaylistStore;
import com.obnomex.audio.content.playlist.SharedPrefsPlaylistStore;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;

import net.netzindianer.lr.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaSessionCallback extends MediaSessionCompat.Callback implements AudioManager.OnAudioFocusChangeListener, EventListener {
	/**
	 * The only media id onPrepareFromMediaId acts on; any other id returns after the superclass
	 * call.
	 */
	public static final String PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER = "uniqueIdToPreparePlaylistWithoutPlayer";
	private static final String DBG_TAG = MediaSessionCallback.class.getSimpleName();
	/**
	 * Weak, so this callback does not keep the service alive; getMediaService returns null once
	 * the service is collected, and most methods assume it is still reachable.
	 */
	protected WeakReference<BaseMediaBrowserService> mService;

	/**
	 * Parent id last supplied through the parentId extra. It is null until first supplied, and
	 * later loadItem calls reuse it when an extra omits it.
	 */
	private Integer mCurrentParentId = null;
	/**
	 * Set only when a transient focus loss paused playback; the next focus gain resumes only if it
	 * is set, then clears it.
	 */
	private boolean mPlayOnAudioFocus = false;

	public MediaSessionCallback(BaseMediaBrowserService mediaPlayerService) {
		mService = new WeakReference<>(mediaPlayerService);

		// Registers for evAudioPlayerItemChanged so that uiEvent rebuilds the session metadata
		// whenever that event is posted.
		EventPoster.register("evAudioPlayerItemChanged", this);
	}

	/**
	 * Sets metadata built from item on the session, or clears it for a null item, then moves the
	 * service into or out of the foreground according to whether the player is playing. The title
	 * falls back to a ressort-based string resource when the title is empty, and to null when the
	 * ressort is empty too.
	 */
	private void createMetaData(final MediaItem item) {
		if (item != null) {
			final CharSequence title;
			if (item.getTitle() != null && item.getTitle().length() > 0) {
				title = item.getTitle();
			} else if (item.getRessort() != null && item.getRessort().length() > 0) {
				title = getMediaService().getString(R.string.p4p_audio_title_from_ressort, item.getRessort());
			} else {
				title = null;
			}
			final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
			// The pattern gives date, a literal T, time and a numeric zone offset such as +0100.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

			builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getMediaId());
			builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
			builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
			builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getDescription());
			builder.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
			builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
			// Items report seconds while this key expects milliseconds, so 90 becomes 90000.
			builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getDuration()));
			builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
			builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());

			if (item.getDate() != null) {
				builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, dateFormat.format(item.getDate()));
			}

			// Lets the service add or override keys before the metadata is published.
			getMediaService().customizeMetadata(builder, item);

			if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
				// Loads a 500x500 bitmap asynchronously. The callback rewrites the same builder's
				// text keys, adds art and icon bitmaps, runs customizeMetadata again and
				// republishes, so the artwork version replaces the text-only one set below.
				Glide.with(getMediaService()).asBitmap().load(item.getImageUrl()).into(new SimpleTarget(500, 500) {
					@Override
					public void onResourceReady(Object resource, Transition transition) {
						Bitmap myBitmap = (Bitmap) resource;
						builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
						builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
						builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getDescription());
						builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
						builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());

						if (item.getDate() != null) {
							builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, dateFormat.format(item.getDate()));
						}

						builder.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
						builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
						builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getDuration()));
						builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, myBitmap);
						builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, myBitmap);
						getMediaService().customizeMetadata(builder, item);
						if (getMediaService().getMediaSession() != null) {
							getMediaService().getMediaSession().setMetadata(builder.build());
							// The foreground decision is repeated here because the load completes
							// after createMetaData has already returned.
							if(getPlayer().isPlaying()) {
								getMediaService().startForegroundPlay();
							} else {
								getMediaService().stopForegroundPlay(false);
							}
						}
					}
				});
			}
			// publish the metadata without artwork until the image has been loaded
			if (getMediaService().getMediaSession() != null) {
				getMediaService().getMediaSession().setMetadata(builder.build());
			}
		} else {
			if (getMediaService().getMediaSession() != null) {
				getMediaService().getMediaSession().setMetadata(null);
			}
		}
		// A playing player keeps the service in the foreground; otherwise it leaves the foreground
		// with false, while onStopEvent passes true.
		if (getMediaService().getMediaSession() != null) {
			if (getPlayer().isPlaying()) {
				getMediaService().startForegroundPlay();
			} else {
				getMediaService().stopForegroundPlay(false);
			}
		}
	}

	/**
	 * Returns null once the service is gone; only uiEvent checks the result before use.
	 */
	private AudioPlayer getPlayer() {
		if (getMediaService() != null) {
			return getMediaService().getPlayer();
		}

		return null;
	}

	/**
	 * Skips ahead by the service's fast-forward interval, or 15 seconds if the service is gone.
	 * For example, at position 40000 ms with a 15000 ms interval it seeks to 55000 through
	 * onSeekToEvent, which may move to the next track if the target lies past the end.
	 */
	private boolean onFastForwardEvent() {
		long skipTimeMillis = TimeUnit.SECONDS.toMillis(15);
		if (getMediaService() != null) {
			skipTimeMillis = getMediaService().getFastForwardMillis();
		}
		AudioPlayer player = getPlayer();
		long oldPostion = player.getPosition();
		return onSeekToEvent(oldPostion + skipTimeMillis);
	}

	/**
	 * Pauses, stops listening for becoming-noisy broadcasts, reports STATE_PAUSED and leaves the
	 * foreground. Any exception makes it return false instead of propagating.
	 */
	private boolean onPauseEvent() {
		try {
			getPlayer().pause();
			// unregisterReceiver throws for a receiver that is not registered, so that failure is
			// ignored and pausing continues.
			try {
				getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
			} catch (Throwable e) {
			}
			getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
			getMediaService().stopForegroundPlay(false);
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * The media-button path for play: with focus granted it starts the service, activates the
	 * session, plays and registers the receiver. Unlike onPlay, it never rebuilds missing
	 * metadata, and it returns false when focus is refused.
	 */
	private boolean onPlayEvent() {
		if (requestAudioFocus()) {
			getMediaService().start();
			// Start playing
			getMediaService().getMediaSession().setActive(true);
			getPlayer().play();
			getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.becomingNoisyFilter);
			getMediaService().startForegroundPlay();
			getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			return true;
		}
		return false;
	}

	/**
	 * Mirrors onFastForwardEvent backwards; a target such as 5000 - 15000 is clamped to 0 by
	 * onSeekToEvent.
	 */
	private boolean onRewindEvent() {
		long skipTimeMillis = TimeUnit.SECONDS.toMillis(15);
		if (getMediaService() != null) {
			skipTimeMillis = getMediaService().getRewindMillis();
		}
		AudioPlayer player = getPlayer();
		long oldPostion = player.getPosition();
		return onSeekToEvent(oldPostion - skipTimeMillis);
	}

	private boolean onSetPlaybackSpeedEvent(float speed) {
		getPlayer().setPlaybackRate(speed);
		return true;
	}

	/**
	 * Releases focus, leaves the foreground with true, saves progress, deactivates the session,
	 * stops the player using the service's reset-on-end choice, reports STATE_STOPPED and clears
	 * the metadata. Always returns true.
	 */
	private boolean onStopEvent() {
		releaseAudioFocus();
		getMediaService().stopForegroundPlay(true);
		// Saving and unregistering share one try, so a failure in saveProgress skips the
		// unregister, which releaseAudioFocus has already attempted.
		try {
			if (getMediaService() != null && getMediaService().getContentManager() != null) {
				getMediaService().getContentManager().saveProgress();
			}
			getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
		} catch (Throwable e) {
		}
		getMediaService().getMediaSession().setActive(false);
		getPlayer().stop(getMediaService().shouldResetOnPlaylistEnd(), AudioManager.AUDIOFOCUS_GAIN);
		getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
		getMediaService().getMediaSession().setMetadata(null);
		return true;
	}

	/**
	 * Abandons focus for this listener and unregisters the becoming-noisy receiver, ignoring
	 * failures; always returns true.
	 */
	private boolean releaseAudioFocus() {
		AudioManager am = (AudioManager) getMediaService().getSystemService(Context.AUDIO_SERVICE);
		try {
			if (am != null) {
				am.abandonAudioFocus(this);
			}
			getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
		} catch (Throwable e) {
		}
		return true;
	}

	/**
	 * Asks for permanent focus for spoken media, on API 26 and later through an AudioFocusRequest
	 * and otherwise through the stream-based call. setWillPauseWhenDucked means duckable losses
	 * reach onAudioFocusChange, which pauses. A missing AudioManager or any exception leaves the
	 * result FAILED, so only GRANTED yields true.
	 */
	private boolean requestAudioFocus() {
		int res = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		AudioManager am = (AudioManager) getMediaService().getSystemService(Context.AUDIO_SERVICE);

		try {
			if (am != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
							.setAudioAttributes(new AudioAttributes.Builder()
									.setUsage(AudioAttributes.USAGE_MEDIA)
									.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
									.setLegacyStreamType(AudioManager.STREAM_MUSIC)
									.build())
							.setOnAudioFocusChangeListener(this)
							.setWillPauseWhenDucked(true)
							.build();
					res = am.requestAudioFocus(request);
				} else {
					res = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}

			}
		} catch (Throwable e) {
		}
		return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Null once the service has been garbage collected.
	 */
	protected BaseMediaBrowserService getMediaService() {
		return mService.get();
	}

	/**
	 * Looks up the description's media id through the content manager and appends the item; ids it
	 * cannot resolve are ignored.
	 */
	@Override
	public void onAddQueueItem(MediaDescriptionCompat description) {
		final MediaItem item = getMediaService().getContentManager().getItem(description.getMediaId());

		if (item != null) {
			getPlayer().addItemToQueue(item, null);
		}
	}

	/**
	 * Passes the index to changeItemInQueue instead of appending through addItemToQueue;
	 * unresolved ids are ignored.
	 */
	@Override
	public void onAddQueueItem(MediaDescriptionCompat description, int index) {
		final MediaItem item = getMediaService().getContentManager().getItem(description.getMediaId());

		if (item != null) {
			getPlayer().changeItemInQueue(item, index);
		}
	}

	/**
	 * A transient loss, duckable or not, pauses a playing player and sets mPlayOnAudioFocus. A
	 * gain resumes only if that flag is set, nothing is playing and an item is loaded, and it
	 * clears the flag in every case. A permanent loss stops the player and runs the full stop
	 * path.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (mPlayOnAudioFocus && !getPlayer().isPlaying() && getPlayer().getCurrentItem() != null) {
					getPlayer().play();
					// onPlay requests focus again and republishes session state after the direct
					// play call.
					onPlay();
				}

				mPlayOnAudioFocus = false;
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if(getPlayer().isPlaying()) {
					mPlayOnAudioFocus = true;
					getPlayer().pause();
					onPause();
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// The player is told the stop came from focus loss before onStop releases focus
				// and clears the session.
				getPlayer().stop(false, AudioManager.AUDIOFOCUS_LOSS);
				onStop();
				break;

			default:
		}


	}

	@Override
	public void onFastForward() {
		onFastForwardEvent();
	}

	/**
	 * The compat base class handles the button first. Only unhandled ACTION_DOWN events are mapped
	 * to the private handlers; key-up events and unknown codes return the base result.
	 */
	@Override
	public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
		boolean handled = super.onMediaButtonEvent(mediaButtonEvent);
		if (!handled) {
			// The intent must carry EXTRA_KEY_EVENT in its extras.
			KeyEvent mKeyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			if (mKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
					return onPauseEvent();
				} else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
					return onPlayEvent();
				} else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
					// Play/pause chooses its action from the player's current state.
					if (getPlayer().isPlaying()) {
						return onPauseEvent();
					} else {
						return onPlayEvent();
					}
				} else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
					return onSkipToPreviousEvent();
				} else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT || mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
					return onSkipToNextEvent();
				} else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
					return onFastForwardEvent();
				} else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
					return onRewindEvent();
				} else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
					return onStopEvent();
				}
			}
		}
		return handled;
	}

	@Override
	public void onPause() {
		onPauseEvent();
	}

	/**
	 * Follows the same sequence as onPlayEvent, but first rebuilds metadata when the session has
	 * none. It uses the player's current item, or, failing that, loads the item for the player's
	 * current guid and prepares the player with it and an empty list.
	 */
	@Override
	public void onPlay() {
		if (requestAudioFocus()) {
			getMediaService().start();
			// Start playing
			getMediaService().getMediaSession().setActive(true);
			if (getMediaService().getMediaSession() != null
					&& getMediaService().getMediaSession().getController() != null
					&& getMediaService().getMediaSession().getController().getMetadata() == null
					&& getPlayer() != null) {
				//prepare new MediaMetadata with current Item when there is none
				if (getPlayer().getCurrentItem() != null) {
					createMetaData(getPlayer().getCurrentItem());
				} else if (getMediaService().getContentManager() != null) {
					String currentItemId = getPlayer().getCurrentGuid();
					MediaItem item = getMediaService().getContentManager().getItem(currentItemId);
					if (item != null) {
						getPlayer().prepare(item, new ArrayList<MediaItem>(), null);
						createMetaData(item);
					}
				}
			}
			getPlayer().play();
			getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.becomingNoisyFilter);
			getMediaService().startForegroundPlay();
			getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
		}
	}

	/**
	 * Loads mediaId under the current parent and builds the queue from the playlist extra or the
	 * player's existing items. It then resolves a resume position, prepares the player and either
	 * plays or only prepares. An id that cannot be loaded stops the player and returns.
	 */
	@Override
	public void onPlayFromMediaId(String mediaId, Bundle extras) {
		List<MediaItem> items = null;
		// A missing parentId, or -1, keeps the previous mCurrentParentId.
		int retrievedParentId = extras != null ? extras.getInt("parentId", -1) : -1;
		if (retrievedParentId != -1) {
			mCurrentParentId = retrievedParentId;
		}

		final MediaItem item = getMediaService().getContentManager().loadItem(mediaId, mCurrentParentId);

		if (item == null) {
			getPlayer().stop(true, AudioManager.AUDIOFOCUS_GAIN);
			return;
		}

		if (items == null) {
			items = getPlayer().getAllItems();
		}
		// whether playing or not, Playlist will be allocated
		if (extras != null) {
			long position;
			position = extras.getLong("playback_position");
			// RESUME_POSITION is replaced by the saved position only when saved progress scaled to
			// 100 lies strictly between 3 and 97 and a duration is known. The item's duration is
			// used, or the saved one when it is 0 or less. For example, progress 50 with duration
			// 600 uses getSavedPosition(item, 600). Otherwise the marker value is written back
			// unchanged.
			if (position == BaseMediaBrowserService.RESUME_POSITION) {
				int progress = getMediaService().getContentManager().getSavedPosition(item, 100);
				long itemDuration = item.getDuration();
				if (itemDuration <= 0) {
					itemDuration = getMediaService().getContentManager().getSavedDuration(item);
				}
				if (progress > 3 && progress < 97 && itemDuration > 0) {
					position = getMediaService().getContentManager().getSavedPosition(item, itemDuration);
				}
				extras.putLong("playback_position", position);
			}
			// Each guid is loaded under the current parent and unresolvable guids are dropped, so
			// the queue can be shorter than the list.
			ArrayList<String> guidList = extras.getStringArrayList("playlist");

			if (guidList != null) {
				items = new ArrayList<>();
				for (String guid : guidList) {
					MediaItem mediaItem = getMediaService().getContentManager().loadItem(guid, mCurrentParentId);
					if (mediaItem != null) {
						items.add(mediaItem);
					}
				}
			}
		}

		if (items != null && items.size() > 0) {
			// the last item of the list is added a second time
			items.add(items.get(items.size() - 1));
		}
		// Captured before prepare. If the player was queued and prepare leaves it unqueued, the
		// session is only prepared; autoplay set to false also only prepares; otherwise playback
		// starts.
		boolean wasAllreadyPrepared = getPlayer().isInQueue();
		getPlayer().prepare(item, items, extras);
		createMetaData(item);
		if (wasAllreadyPrepared && !getPlayer().isInQueue()) {
			onPrepare();
		} else if (extras != null && !extras.getBoolean("playback_autoplay", true)) {
			onPrepare();
		} else {
			onPlay();
		}
		//retrieve items from saved playlist and add to queue
		PlaylistStore playlistStore = getMediaService().getPlaylistStorage();
		// If the saved playlist for the first queue item's content id needs a reload, its guids
		// are loaded and appended to the queue. The service's store must be a
		// SharedPrefsPlaylistStore for the cast to succeed.
		if (items != null && !items.isEmpty()) {
			int playlistId = items.get(0).getContentId();
			SharedPrefsPlaylistStore store = (SharedPrefsPlaylistStore) playlistStore;
			if (store.needsReload(playlistId)) {
				ArrayList<String> itemIds = (ArrayList<String>) (ArrayList) store.getPlaylist(playlistId);
				for (String guid : itemIds) {
					MediaItem mediaItem = getMediaService().getContentManager().loadItem(guid, playlistId);
					if (mediaItem != null) {
						getPlayer().addItemToQueue(mediaItem, null);
					}
				}
			}
		}
	}

	/**
	 * Readies playback without starting it: with focus granted it activates the session and the
	 * noisy receiver, leaves the foreground and reports STATE_PAUSED.
	 */
	@Override
	public void onPrepare() {
		if (requestAudioFocus()) {
			getMediaService().start();
			// Start Media Session
			getMediaService().getMediaSession().setActive(true);
			getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.becomingNoisyFilter);
			getMediaService().stopForegroundPlay(false);
			getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
		}
	}

	/**
	 * Acts only on PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER. It prepares the player with a queue but no
	 * starting item, then runs onPrepare and the same saved-playlist reload as onPlayFromMediaId.
	 */
	@Override
	public void onPrepareFromMediaId(String mediaId, Bundle extras) {
		super.onPrepareFromMediaId(mediaId, extras);
		if (!mediaId.equals(PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER)) {
			return;
		}
		int retrievedParentId = extras != null ? extras.getInt("parentId", -1) : -1;
		if (retrievedParentId != -1) {
			mCurrentParentId = retrievedParentId;
		}
		List<MediaItem> items = getPlayer().getAllItems();
		// whether playing or not, Playlist will be allocated
		ArrayList<String> guidList = extras != null ? extras.getStringArrayList("playlist") : null;

		// Without a playlist extra, the player's current items are prepared again.
		if (guidList != null) {
			items = new ArrayList<>();
			for (String guid : guidList) {
				MediaItem mediaItem = getMediaService().getContentManager().loadItem(guid, mCurrentParentId);
				if (mediaItem != null) {
					items.add(mediaItem);
				}
			}
		}

		getPlayer().prepare(items, extras);
		onPrepare();

		//retrieve items from saved playlist and add to queue
		PlaylistStore playlistStore = getMediaService().getPlaylistStorage();
		if (items != null && !items.isEmpty()) {
			int playlistId = items.get(0).getContentId();
			SharedPrefsPlaylistStore store = (SharedPrefsPlaylistStore) playlistStore;
			if (store.needsReload(playlistId)) {
				ArrayList<String> itemIds = (ArrayList<String>) (ArrayList) store.getPlaylist(playlistId);
				for (String guid : itemIds) {
					MediaItem mediaItem = getMediaService().getContentManager().loadItem(guid, playlistId);
					if (mediaItem != null) {
						getPlayer().addItemToQueue(mediaItem, null);
					}
				}
			}
		}
	}

	@Override
	public void onRemoveQueueItem(MediaDescriptionCompat description) {
		final MediaItem item = getMediaService().getContentManager().getItem(description.getMediaId());
		if (item != null) {
			getPlayer().removeItemFromQueue(item);
		}
	}

	@Override
	public void onRewind() {
		onRewindEvent();
	}

	@Override
	public void onSeekTo(long position) {
		onSeekToEvent(position);
	}

	/**
	 * Returns false when nothing is loaded or focus is refused. Playback is paused during the seek
	 * and resumed afterwards only if it was playing, and negative targets clamp to 0.
	 */
	protected boolean onSeekToEvent(long position) {
		if (getPlayer().getCurrentItem() == null) {
			return false;
		}
		if (requestAudioFocus()) {
			getMediaService().start();
			//Start Media Session
			if (!getMediaService().getMediaSession().isActive()) {
				getMediaService().getMediaSession().setActive(true);
			}
			getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.becomingNoisyFilter);

			boolean play = getPlayer().isPlaying();
			if (play) {
				getPlayer().pause();
			}

			if (position < 0) {
				position = 0;
			}

			// Past the end with a next track available, the player advances instead of seeking and
			// the metadata is rebuilt. For example, with duration 300000 a target of 310000 skips
			// ahead. Without a next track, the seek goes to the target as given.
			if ((position > getPlayer().getDuration()) && getPlayer().canGoToNextTrack()) {
				getPlayer().goToNextTrack();
				createMetaData(getPlayer().getCurrentItem());
			} else {
				getPlayer().seekTo(position);
				if (play) {
					getPlayer().play();
					getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onSetPlaybackSpeed(float speed) {
		onSetPlaybackSpeedEvent(speed);
	}

	@Override
	public void onSkipToNext() {
		onSkipToNextEvent();
	}

	/**
	 * Returns false without asking for focus when there is no next track. After skipping it
	 * rebuilds metadata for the new item and reports STATE_PLAYING.
	 */
	protected boolean onSkipToNextEvent() {
		if (!getPlayer().canGoToNextTrack()) {
			return false;
		}
		if (requestAudioFocus()) {
			getMediaService().start();
			//Start Media Session
			if (!getMediaService().getMediaSession().isActive()) {
				getMediaService().getMediaSession().setActive(true);
			}
			getPlayer().goToNextTrack();
			getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.becomingNoisyFilter);
			createMetaData(getPlayer().getCurrentItem());
			getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			return true;
		}
		return false;
	}

	@Override
	public void onSkipToPrevious() {
		onSkipToPreviousEvent();
	}

	/**
	 * Mirrors onSkipToNextEvent for the previous track.
	 */
	protected boolean onSkipToPreviousEvent() {
		if (!getPlayer().canGoToPrevTrack()) {
			return false;
		}
		if (requestAudioFocus()) {
			getMediaService().start();
			//Start Media Session
			if (!getMediaService().getMediaSession().isActive()) {
				getMediaService().getMediaSession().setActive(true);
			}
			getPlayer().goToPrevTrack();
			getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.becomingNoisyFilter);
			createMetaData(getPlayer().getCurrentItem());
			getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			return true;
		}
		return false;
	}

	@Override
	public void onStop() {
		onStopEvent();
	}

	/**
	 * Both steps ignore failures, including unregistering a receiver that releaseAudioFocus has
	 * already removed.
	 */
	public void release() {
		try {
			releaseAudioFocus();
			getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
		} catch (Throwable e) {
		}
	}

	/**
	 * On evAudioPlayerItemChanged it rebuilds metadata for the current item, and a null item
	 * clears the session metadata. It returns true for every event once mService is set, which the
	 * constructor always does.
	 */
	@Override
	public boolean uiEvent(String evName, Object params) {
		if (mService == null) {
			return false;
		}
		if (evName.equals("evAudioPlayerItemChanged")) {
			AudioPlayer player = getPlayer();
			if (player != null) {
				createMetaData(player.getCurrentItem());
			}
		}
		return true;
	}

}
