/*
 * Runnable that starts a search in the activity's media browser service with an intent whose
 * action is the application ID plus ".mediabrowser.action.SEARCH", carrying the phrase as
 * searchPhrase. When the fragment's content adapter holds at least one item, the first item's
 * content ID is added as searchDocumentId; a null adapter or an empty or null item list leaves
 * that extra out.
 */
package com.obnomex.audio.gui;

import android.content.Intent;

import com.obnomex.audio.media.MediaItem;

/**
 * Deferred search start.
 */
public final class SearchStarter implements Runnable {
	public final FullPlayerFragment.SearchHeaderViewHolder owner;
	public final FullPlayerActivity activity;
	public final String query;

	@Override
	public final void run() {
		FullPlayerFragment.SearchHeaderViewHolder holder = this.owner;
		FullPlayerActivity playerActivity = this.activity;
		String phrase = this.query;
		Intent intent = new Intent(playerActivity, playerActivity.getBrowserServiceClass());
		intent.setAction(playerActivity.getApplicationId() + ".mediabrowser.action.SEARCH");
		intent.putExtra("searchPhrase", phrase);
		if (holder.fragment.mContentAdapter != null && holder.fragment.mContentAdapter.allItems != null) {
			if (holder.fragment.mContentAdapter.allItems.size() > 0) {
				int documentId = holder.fragment.mContentAdapter.allItems.get(0).getContentId();
				intent.putExtra("searchDocumentId", documentId);
			}
		}

		playerActivity.startService(intent);
	}

	public SearchStarter(FullPlayerFragment.SearchHeaderViewHolder owner, FullPlayerActivity activity, String query) {
		this.owner = owner;
		this.activity = activity;
		this.query = query;
	}
}
