package com.obnomex.uilib;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List adapter whose date separators are sticky headers: the separator of the topmost visible
 * section stays at the top of the list until the next one pushes it away.
 */
public abstract class HeaderItemAdapter extends StickyHeaderAdapter<RecyclerView.ViewHolder> {

	/**
	 * @return true if the item at the position is a date separator
	 */
	public abstract boolean isDateSeparator(int position);

	@Override
	public boolean isStickyHeader(int position) {
		return isDateSeparator(position);
	}
}
