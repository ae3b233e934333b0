/*
 * Base fragment for item lists. It keeps the set of items marked while delete mode is on and
 * forwards article and bookmark clicks to the app callback of TmgsManager. Subclasses load more
 * items and may supply their own view holder.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import java.util.HashSet;
import java.util.List;

import com.obnomex.p4p.core.P4PFragment;

public abstract class ItemListAdapter extends P4PFragment
{
	/**
	 * ListItem defines no equals, so membership in this set is by instance.
	 */
	protected HashSet<ListItem> mMarkedForDelete = new HashSet<>();
	protected boolean mDeleteModeActive = false;

	public abstract void onLoadMoreTriggered(int totalMissCnt);


	public ItemViewHolder createItemViewHolder(TmgsResultsAdapter resultsAdapter, View view, int viewType)
	{
		return new ItemViewHolder(resultsAdapter, view, viewType); //XXX Default holder
	}


	public boolean isDeleteModeActive()
	{
		return mDeleteModeActive;
	}

	/**
	 * Marks count only while delete mode is on; this class only reads mDeleteModeActive and never
	 * sets it.
	 */
	public boolean itemMarkedForDelete(ListItem item)
	{
		return mDeleteModeActive ? mMarkedForDelete.contains(item) : false;
	}

	public void onArticleClicked(TmgsContentItem article)
	{
		TmgsManager.get().getAppCallback().articleClicked(this, article);
	}

	public void onBookmarkClicked(TmgsBookmark bm)
	{
		TmgsManager.get().getAppCallback().onBookmarkClicked(this, bm);
	}

	public synchronized void setItemMarkedForDelete(ListItem item, boolean markForDelete)
	{
		if (markForDelete)
			mMarkedForDelete.add(item);
		else mMarkedForDelete.remove(item);
	}

	/**
	 * After the list is reloaded, swaps each marked item for the new instance with the same id and
	 * drops marks whose id is gone. It returns false and changes nothing when no item was marked.
	 */
	protected synchronized boolean updateMarkedItems(List<ListItem> newItemsIn)
	{
		if (mMarkedForDelete == null || mMarkedForDelete.size() <= 0)
			return false;

		HashSet<ListItem> oldMarkedForDelete = new HashSet<ListItem>(mMarkedForDelete);
		mMarkedForDelete.clear();

		for (ListItem newItem : newItemsIn)
		{
			for (ListItem oldItem : oldMarkedForDelete)
			{
				if (oldItem.id == newItem.id)
				{
					mMarkedForDelete.add(newItem);
					break;
				}
			}
		}

		return true;
	}
}
