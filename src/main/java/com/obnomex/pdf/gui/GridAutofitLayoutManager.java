/*
 * Sets the grid's column count from its width before each layout, so thumbnails of a fixed width
 * fill the rows.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.netzindianer.lr.R;

/**
 * A grid with as many columns as single page thumbnails fit across.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

	protected final int columnWidth;

	public GridAutofitLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		columnWidth = context.getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
	}

	public GridAutofitLayoutManager(Context context, int columnWidth) {
		super(context, 1);
		this.columnWidth = columnWidth;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int space = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before the first measure the width is 0 and the count is kept; otherwise 1040 px of
		// space with 300 px columns gives 3 columns, and never fewer than 1.
		if (space > 0 && columnWidth > 0) {
			setSpanCount(Math.max(1, space / columnWidth));
		}
		super.onLayoutChildren(recycler, state);
	}
}
