/*
 * Searches the in-memory catalog without a network: each non-null term is trimmed and lower-cased,
 * then matched as a substring against the title, subtitle, ressort and description of every item
 * in the chosen category. Matches are published one item at a time, and the base class merges them
 * into its results and notifies listeners.
 */
package com.obnomex.audio.content.search;

import com.obnomex.audio.content.AudioContentCatalog;
import com.obnomex.audio.content.AudioContentItem;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventPoster;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LocalAudioSearchTask extends AbstractSearchTask {

	private WeakReference<AudioContentCatalog> contentManagerRef;
	
	public LocalAudioSearchTask(AudioContentCatalog contentManager) {
		this.contentManagerRef = new WeakReference<>(contentManager);
	}
	
	@Override
	protected void notifyFinalResults() {
		EventPoster.post("evAudioFinalSearchResults", results);
	}

	@Override
	protected void notifyResultsChanged() {
		EventPoster.post("evAudioSearchResultsChanged", results);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		String[] _params = (String[])params;
		
		if (this.isCancelled()) {
			return Boolean.FALSE;
		}
		
		if (this.contentManagerRef == null || this.contentManagerRef.get() == null) {
			return Boolean.FALSE;
		}
		
		if (_params == null || _params.length == 0) {
			return Boolean.FALSE;
		}
		
		// Read once, so a setCategoryId call during the run does not switch categories part way
		// through.
		final int _categoryId = this.categoryId;
		// The null marker is published first so listeners get a change event on the freshly
		// cleared, empty list before any hit arrives.
		this.publishProgress(new MediaItem[] { null });
		
		for (String s : _params) {
			if (s == null) {
				continue;
			}

			// Example: " Jazz " becomes "jazz" and matches a title "Late Jazz Hour" once that
			// title is lower-cased the same way.
			s = s.trim().toLowerCase(Locale.getDefault());

            for (AudioContentItem item : this.contentManagerRef.get().getItemsForDocId(_categoryId)) {
                // Cancellation is checked before each field, so a cancelled search stops within
                // the current item even on a long catalog.
                if (this.isCancelled()) {
                    return Boolean.FALSE;
                }
                CharSequence title = item.getTitle();
                if (title != null && ((String) title).toLowerCase(Locale.getDefault()).contains(s)) {
                    this.publishProgress(new MediaItem[]{item});
                    // After the first matching field the item is skipped, so it is published at
                    // most once per term; a repeat match on a later term is dropped by the base
                    // class.
                    continue;
                }

                if (this.isCancelled()) {
                    return Boolean.FALSE;
                }
                CharSequence subtitle = item.getSubtitle();
                if (subtitle != null && ((String) subtitle).toLowerCase(Locale.getDefault()).contains(s)) {
                    this.publishProgress(new MediaItem[]{item});
                    continue;
                }

                if (this.isCancelled()) {
                    return Boolean.FALSE;
                }
                CharSequence intro = item.getRessort();
                if (intro != null && ((String) intro).toLowerCase(Locale.getDefault()).contains(s)) {
                    this.publishProgress(new MediaItem[]{item});
                    continue;
                }

                if (this.isCancelled()) {
                    return Boolean.FALSE;
                }
                CharSequence content = item.getDescription();
                if (content != null && ((String) content).toLowerCase(Locale.getDefault()).contains(s)) {
                    this.publishProgress(new MediaItem[]{item});
                }
            }

		}
		// Null ends the run normally; onPostExecute then sends the final event only if nothing
		// matched.
		return null;
	}
}
