/*
 * Starts dragging the owning playlist row on touch-down by handing its holder to the fragment's
 * onStartDrag.
 */
package com.obnomex.audio.gui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Starts dragging a playlist item when it is touched.
 */
public final class DragTouchListener implements View.OnTouchListener {
	public final FullPlayerFragment.PlaylistItemViewHolder owner;

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		FullPlayerFragment.PlaylistItemViewHolder holder = this.owner;

		// Action 0 is MotionEvent.ACTION_DOWN, so moves and lifts are ignored.
		if (event.getActionMasked() == 0) {
			holder.fragment.onStartDrag(holder);
		}

		return false;
	}

	public DragTouchListener(FullPlayerFragment.PlaylistItemViewHolder owner) {
		this.owner = owner;
	}
}
