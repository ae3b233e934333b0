package com.obnomex.audio.gui;

import android.view.View;

/**
 * Stretches the view's minimum height so it fills the space left in the content list.
 */
class HeightAdjuster implements Runnable {
	final FullPlayerFragment.PlaylistAdapter owner;
	final View view;

	HeightAdjuster(FullPlayerFragment.PlaylistAdapter owner, View view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void run() {
		int height = 0;
		// Example: list height 1000, view bottom 700, view height 200 gives a minimum of 500. A
		// view extending past the list gets 0.
		int newHeight = this.owner.fragment.mContentRecyclerView.getMeasuredHeight() - this.view.getBottom();
		if(newHeight >= 0)
			height = this.view.getHeight() + newHeight;

		// Set only on change, to avoid a needless relayout.
		if (this.view.getMinimumHeight() != height) {
			this.view.setMinimumHeight(height);
		}

	}
}
