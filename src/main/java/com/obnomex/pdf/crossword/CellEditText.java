/*
 * An edit field that paints nothing, has a transparent background and refuses touches, so it only
 * gathers keyboard text for a cell drawn elsewhere.
 */
package com.obnomex.pdf.crossword;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

class CellEditText extends AppCompatEditText {
	
	
	public CellEditText(Context context){
		super(context, null);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	public void onDrawForeground(Canvas c) {}

}
