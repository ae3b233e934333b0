/*
 * Holds the selected search result and draws an outline for it at a position the caller passes.
 */
package com.obnomex.pdf.tools.search;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.pdf.engine.PageView;

/**
 * The selected search result, marked on its page by a frame around the page.
 */
public class TextSearchHit {

	protected final SearchResult result;
	protected final Paint paint = new Paint();

	public TextSearchHit(SearchResult result) {
		this.result = result;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.YELLOW);
	}

	public SearchResult getResult() {
		return result;
	}

	public PageView getPageView() {
		return result.getPageView();
	}

	/**
	 * The stroke style draws only the outline, 6 px wide, from left/top across the given width and
	 * height.
	 */
	public void draw(Canvas canvas, float width, float height, float left, float top) {
		canvas.drawRect(left, top, left + width, top + height, paint);
	}
}
