package com.obnomex.audio.media;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.f0;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.y0;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Every path returns true. Both jumping branches also call moveQueueToCurrentItem on the service's
 * player; the fallback call on the current window does not.
 */
public class PreviousSeekPolicy extends f0 {
	protected final i1.c_2 mSeekWindow;
	protected WeakReference<BaseMediaBrowserService> mService;

	public PreviousSeekPolicy(BaseMediaBrowserService mediaPlayerService) {
		super(15000, 5000);
		mService = new WeakReference<>(mediaPlayerService);
		mSeekWindow = new i1.c_2();
		i(TimeUnit.SECONDS.toMillis(10));
		h(TimeUnit.SECONDS.toMillis(10));
	}

	@Override
	public boolean a(y0 player) {
		i1 timeline = player.L();
		if (timeline.q() || player.f()) {
			return true;
		} else {
			int windowIndex = player.t();
			timeline.n(windowIndex, mSeekWindow);
			int previousWindowIndex = player.z();
			if (previousWindowIndex != -1) {
				// The service is read through the weak reference on every call; if it has been
				// collected, get() yields null and this line throws.
				if (player.R() <= mService.get().getMaxPositionForSeekToPrevious()) {
					player.h(previousWindowIndex, C.TIME_UNSET);
					BaseMediaBrowserService.getPlayer().moveQueueToCurrentItem();
					return true;
				} else if (mSeekWindow.k && !mSeekWindow.j) {
					player.h(previousWindowIndex, C.TIME_UNSET);
					BaseMediaBrowserService.getPlayer().moveQueueToCurrentItem();
					return true;
				}
			}
			player.h(windowIndex, 0);
		}

		return true;
	}
}
