/*
 * Replaces ExoPlayer's previous-button handling. Near the start of a track it jumps to the
 * previous window and realigns the app's queue; otherwise it restarts the current window. Rewind
 * and fast-forward are both set to 10 seconds after the constructor's initial values.
 */
package com.obnomex.audio.media;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class PreviousSeekPolicy extends DefaultControlDispatcher {
	protected final Timeline.Window mSeekWindow;
	protected WeakReference<BaseMediaBrowserService> mService;

	public PreviousSeekPolicy(BaseMediaBrowserService mediaPlayerService) {
		super(15000, 5000);
		mService = new WeakReference<>(mediaPlayerService);
		mSeekWindow = new Timeline.Window();
		setRewindIncrementMs(TimeUnit.SECONDS.toMillis(10));
		setFastForwardIncrementMs(TimeUnit.SECONDS.toMillis(10));
	}

	/**
	 * The threshold is the service's getMaxPositionForSeekToPrevious. For example, at 2000 ms with
	 * a 3000 ms limit it goes back, but at 20000 ms it restarts. A dynamic, unseekable window goes
	 * back regardless of position. Empty timelines and ads count as handled without seeking.
	 */
	@Override
	public boolean dispatchPrevious(Player player) {
		Timeline timeline = player.getCurrentTimeline();
		if (timeline.isEmpty() || player.isPlayingAd()) {
			return true;
		} else {
			int windowIndex = player.getCurrentWindowIndex();
			timeline.getWindow(windowIndex, mSeekWindow);
			int previousWindowIndex = player.getPreviousWindowIndex();
			if (previousWindowIndex != -1) {
				if (player.getCurrentPosition() <= mService.get().getMaxPositionForSeekToPrevious()) {
					player.seekTo(previousWindowIndex, C.TIME_UNSET);
					BaseMediaBrowserService.getPlayer().moveQueueToCurrentItem();
					return true;
				} else if (mSeekWindow.isDynamic && !mSeekWindow.isSeekable) {
					player.seekTo(previousWindowIndex, C.TIME_UNSET);
					BaseMediaBrowserService.getPlayer().moveQueueToCurrentItem();
					return true;
				}
			}
			player.seekTo(windowIndex, 0);
		}

		return true;
	}
}
