/*
 * Runnable that attaches the holder's playerControl to the current player, if one exists, and then
 * resets the holder; the reset happens even when there is no player.
 */
package com.obnomex.audio.gui;

import com.obnomex.audio.media.BaseMediaBrowserService;

/**
 * Deferred UI attacher.
 */
public final class UiAttacher implements Runnable {
	public final FullPlayerFragment.FullPlayerViewHolder owner;

	@Override
	public final void run() {
		FullPlayerFragment.FullPlayerViewHolder holder = this.owner;
		if(BaseMediaBrowserService.getPlayer() != null)
			BaseMediaBrowserService.getPlayer().attachUi(holder.playerControl);

		holder.reset();
	}

	public UiAttacher(FullPlayerFragment.FullPlayerViewHolder owner) {
		this.owner = owner;
	}
}
