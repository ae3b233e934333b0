/*
 * Base for search tasks that gather MediaItem hits into a shared results list: onPreExecute clears
 * it, each progress update merges new items and fires notifyResultsChanged, and onPostExecute
 * fires notifyFinalResults. Subclasses publish MediaItem arrays from doInBackground and supply the
 * two notify methods.
 */
package com.obnomex.audio.content.search;

import android.os.AsyncTask;

import com.obnomex.audio.media.MediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSearchTask extends AsyncTask {
	
	protected List<MediaItem> results = new ArrayList<>();
	protected int categoryId = -1;

	public void setCategoryId(int categoryId){
		if(this.categoryId!=categoryId){
			this.categoryId = categoryId;
		}
	}
	
	/**
	 * notify any listener about final result
	 */
	protected abstract void notifyFinalResults();
	
	/**
	 * notify any listener about changed result list
	 */
	protected abstract void notifyResultsChanged();
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute((Boolean)result);
		// The final notification only goes out when the search found nothing; otherwise listeners
		// have already seen every hit through notifyResultsChanged.
		if (this.results.size() == 0) {
			this.notifyFinalResults();
		}
	}
	
	@Override
	protected synchronized void onPreExecute() {
		this.results.clear();
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Object[] results) {
		MediaItem[] _result = (MediaItem[])results;
		synchronized(this) {
			super.onProgressUpdate(_result);
			
			if (_result != null && _result.length > 0) {
				for (MediaItem item : _result) {
					// contains relies on MediaItem equality, so an item published for several
					// terms is kept once; null entries, such as the {null} start marker, add
					// nothing but still trigger the change notification below.
					if(item != null &&  !this.results.contains(item)) {
						this.results.add(item);
					}
				}
			}	
			this.notifyResultsChanged();
		}		
	}

}
