/*
 * Runnable that, when run, hands the captured queue list to loadQueue on the fragment of its
 * owning QueueCallback; the list is passed on exactly as given.
 */
package com.obnomex.audio.gui;

import java.util.List;

/**
 * Deferred queue loader.
 */
public final class QueueLoader implements Runnable {
	public final FullPlayerFragment.QueueCallback owner;
	public final List queue;

	@Override
	public final void run() {
		FullPlayerFragment.QueueCallback callback = this.owner;
		List items = this.queue;
		callback.fragment.loadQueue(items);
	}

	public QueueLoader(FullPlayerFragment.QueueCallback owner, List queue) {
		this.owner = owner;
		this.queue = queue;
	}
}
