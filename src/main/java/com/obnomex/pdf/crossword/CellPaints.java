/*
 * Holds a stroke paint three pixels wide and a fill-and-stroke paint in protected fields.
 */
package com.obnomex.pdf.crossword;

import android.graphics.Paint;

public class CellPaints {
	
	protected Paint mStrokePaint, mFillPaint;
	
	public CellPaints(){
		mStrokePaint = new Paint();
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(3);
		
		mFillPaint = new Paint();
		mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
}
