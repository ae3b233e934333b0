/*
 * Places a frameless dialog fragment at requested window coordinates, gravity and size. Each
 * setter writes its value both to a field and to the arguments bundle, and onCreate reads the
 * bundle back. onResume applies these values to the dialog window and caps a
 * StrictBoundsRelativeLayout content view to the space left to the right and below.
 * Integer.MIN_VALUE means "not requested" for each value. The visible frames that setPositionX and
 * setPositionY capture exist only in fields, so both setters must run on the same instance before
 * the dialog resumes.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.core.P4PDialogFragment;

import net.netzindianer.lr.R;

public abstract class PositionableDialog extends P4PDialogFragment {
	public static final String ARG_REQUESTED_X = "REQUESTED_X";
	public static final String ARG_REQUESTED_Y = "REQUESTED_Y";
	public static final String ARG_REQUESTED_GRAVITY = "REQUESTED_GRAVITY";
	public static final String ARG_REQUESTED_WIDTH = "REQUESTED_WIDTH";
	public static final String ARG_REQUESTED_HEIGHT = "REQUESTED_HEIGHT";

	/**
	 * Creates the arguments lazily so that the setters work before any arguments are given.
	 */
	private Bundle ensureArgs() {
		Bundle lArgs = getArguments();
		if (lArgs==null) {
			lArgs = new Bundle();
			setArguments(lArgs);
		}
		return lArgs;
	}
	
	private int mRequestedX = Integer.MIN_VALUE;
	private int mRequestedY = Integer.MIN_VALUE;
	private int mRequestedGravity = Integer.MIN_VALUE;
	private int mRequestedWidth = Integer.MIN_VALUE;
	private int mRequestedHeight = Integer.MIN_VALUE;
	/**
	 * These frames are not stored in the arguments, so a recreated fragment has them null.
	 */
	private Rect mXTargetsRootViewWindowVisibleFrame;
	private Rect mYTargetsRootViewWindowVisibleFrame;
	
	public boolean isTablet() {
		return !isSmartphone();
	}
	
	public abstract boolean isSmartphone();
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// On a tablet, a cancel also dismisses the fragment.
		if (isTablet()) {
			dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		// Subclasses pick the theme by overriding getStyle().
		setStyle(STYLE_NO_FRAME, getStyle());
		Bundle lArguments = getArguments();
		if (lArguments != null) {
			mRequestedX = lArguments.getInt(ARG_REQUESTED_X, Integer.MIN_VALUE);
			mRequestedY = lArguments.getInt(ARG_REQUESTED_Y, Integer.MIN_VALUE);
			mRequestedWidth = lArguments.getInt(ARG_REQUESTED_WIDTH, Integer.MIN_VALUE);
			mRequestedHeight = lArguments.getInt(ARG_REQUESTED_HEIGHT, Integer.MIN_VALUE);
			mRequestedGravity = lArguments.getInt(ARG_REQUESTED_GRAVITY, Integer.MIN_VALUE);
		}
	}

	protected int getStyle() {
		return R.style.PositionableDialogTheme;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Dialog lDialog = getDialog();
		if (lDialog != null) {
			lDialog.setCanceledOnTouchOutside(true);
			View lContentView = getView();
			
			// If all five values are unset, the window is left as the theme lays it out.
			if ((mRequestedX == Integer.MIN_VALUE)
				&&(mRequestedY == Integer.MIN_VALUE)
				&&(mRequestedGravity == Integer.MIN_VALUE)
				&&(mRequestedWidth == Integer.MIN_VALUE)
				&&(mRequestedHeight == Integer.MIN_VALUE)) {
				//no repositioning requested
				
			} else if ((mXTargetsRootViewWindowVisibleFrame == null)
					||(mYTargetsRootViewWindowVisibleFrame == null)) {
				
				//reposition requested but no x or y coords set
				dismiss();
				
			} else {//reposition requested plus x/y coords set
				
				Window lWindow = getDialog().getWindow();
				
				if (mRequestedGravity != Integer.MIN_VALUE) {
					lWindow.setGravity(mRequestedGravity);
				} else {
					// Top-left gravity makes x and y absolute offsets from the frame's top-left
					// corner.
					lWindow.setGravity(Gravity.LEFT | Gravity.TOP);
				}
				
				WindowManager.LayoutParams lWindowLayoutParams = lWindow.getAttributes();
				lWindowLayoutParams.x = (mRequestedX != Integer.MIN_VALUE) ? mRequestedX : lWindowLayoutParams.x;
				lWindowLayoutParams.y = (mRequestedY != Integer.MIN_VALUE) ? mRequestedY : lWindowLayoutParams.y;
				lWindowLayoutParams.width = (mRequestedWidth != Integer.MIN_VALUE) ? mRequestedWidth : lWindowLayoutParams.width;
				lWindowLayoutParams.height = (mRequestedHeight != Integer.MIN_VALUE) ? mRequestedHeight : lWindowLayoutParams.height;
				// Uses x after the fallback. Example: frame left 0, right 1080, x 200 gives an 880
				// px AT_MOST width cap.
				int lXAvailable = mXTargetsRootViewWindowVisibleFrame.right
						- mXTargetsRootViewWindowVisibleFrame.left
						- lWindowLayoutParams.x;
				int lYAvailable = mYTargetsRootViewWindowVisibleFrame.bottom
						- mYTargetsRootViewWindowVisibleFrame.top
						- lWindowLayoutParams.y;
				lWindow.setAttributes(lWindowLayoutParams);
				if (lContentView instanceof StrictBoundsRelativeLayout) {
					StrictBoundsRelativeLayout lCastContentView = ((StrictBoundsRelativeLayout) lContentView);
					lCastContentView.maxHeightSpec = View.MeasureSpec.makeMeasureSpec(lYAvailable, View.MeasureSpec.AT_MOST);
					lCastContentView.maxWidthSpec = View.MeasureSpec.makeMeasureSpec(lXAvailable, View.MeasureSpec.AT_MOST);
				}
				
			}
		}
	}
	
	@Override
	public boolean handleBackPressed() {
		//return true to indicate that you acted on the intercepted back-button
		//default implementation does NOT
		return false;
	}
	
	public void setPositionX(int aX, View aTargetRootViewProvidingWindowVisibleFrame) {
		if (aTargetRootViewProvidingWindowVisibleFrame == null) {
			throw new IllegalArgumentException();
		}
		mXTargetsRootViewWindowVisibleFrame = new Rect();
		aTargetRootViewProvidingWindowVisibleFrame.getWindowVisibleDisplayFrame(mXTargetsRootViewWindowVisibleFrame);
		Rect lExpected = new Rect();
		aTargetRootViewProvidingWindowVisibleFrame.getGlobalVisibleRect(lExpected);
		// If the root's global rect lies outside the visible display frame, the frame moves to top
		// 0 and keeps its left edge.
		if (!mXTargetsRootViewWindowVisibleFrame.contains(lExpected)) {
			mXTargetsRootViewWindowVisibleFrame.offsetTo(mXTargetsRootViewWindowVisibleFrame.left, 0);
		}
		// Makes x relative to the frame. Example: aX 300 with frame left 40 gives 260.
		mRequestedX = aX - mXTargetsRootViewWindowVisibleFrame.left;//offset by parents x
		ensureArgs().putInt(ARG_REQUESTED_X, mRequestedX);
	}
	
	/**
	 * Starts from the target's window x plus the offset. CENTER centres the new width on the
	 * target: target x 100, width 80, new width 200 gives 100-60=40. END aligns the right edges,
	 * giving -20. Other gravities align the left edges. The frame comes from the target's
	 * grandparent.
	 */
	public void setPositionXStickyTo(View aTargetView, int aTargetViewsGravity, int aOffsetFromGravity, int aNewWidth) {
		int[] lOnScreenXY = new int[2];
		aTargetView.getLocationInWindow(lOnScreenXY);
		int lXToSet = lOnScreenXY[0] + aOffsetFromGravity;
		
		switch (aTargetViewsGravity) {
			case Gravity.CENTER: {
				lXToSet -= (aNewWidth - aTargetView.getWidth()) / 2;
				break;
			}
			case Gravity.END: {
				lXToSet -= (aNewWidth - aTargetView.getWidth());
				break;
			}
		}
		setWidth(aNewWidth);
		setPositionX(lXToSet, ((View) aTargetView.getParent().getParent()));
	}
	
	public void setPositionY(int aY, View aTargetRootViewProvidingWindowVisibleFrame) {
		if (aTargetRootViewProvidingWindowVisibleFrame == null) {
			throw new IllegalArgumentException();
		}
		mYTargetsRootViewWindowVisibleFrame = new Rect();
		aTargetRootViewProvidingWindowVisibleFrame.getWindowVisibleDisplayFrame(mYTargetsRootViewWindowVisibleFrame);
		Rect lExpected = new Rect();
		aTargetRootViewProvidingWindowVisibleFrame.getGlobalVisibleRect(lExpected);
		if (!mYTargetsRootViewWindowVisibleFrame.contains(lExpected)) {
			mYTargetsRootViewWindowVisibleFrame.offsetTo(mYTargetsRootViewWindowVisibleFrame.left, 0);
		}
		// Makes y relative to the frame top, in the same way as x.
		mRequestedY = aY - mYTargetsRootViewWindowVisibleFrame.top;//offset by parents Y
		ensureArgs().putInt(ARG_REQUESTED_Y, mRequestedY);
	}
	
	/**
	 * Starts from the target's window y plus the offset. With target y 500, height 40 and new
	 * height 300: BOTTOM opens below it at 540, TOP opens above it at 200, and CENTER gives 370.
	 * The frame comes from the direct parent.
	 */
	public void setPositionYStickyTo(View aTargetView, int aTargetViewsGravity, int aOffsetFromGravity, int newHeight) {
		int[] lOnScreenXY = new int[2];
		aTargetView.getLocationInWindow(lOnScreenXY);
		int lYToSet = lOnScreenXY[1] + aOffsetFromGravity;
		
		switch (aTargetViewsGravity) {
			case Gravity.CENTER: {
				lYToSet -= (newHeight - aTargetView.getHeight()) / 2;
				break;
			}
			case Gravity.BOTTOM: {
				lYToSet += aTargetView.getHeight();
				break;
			}
			case Gravity.TOP: {
				lYToSet -= newHeight;
				break;
			}
		}
		setHeight(newHeight);
		setPositionY(lYToSet, (View) aTargetView.getParent());
	}
	
	/**
	 * Like the width and height, this only takes effect in onResume once both frames are set.
	 */
	public void setGravity(int aGravity) {
		mRequestedGravity = aGravity;
		ensureArgs().putInt(ARG_REQUESTED_GRAVITY, mRequestedGravity);
	}
	
	public void setWidth(int aWidth) {
		mRequestedWidth = aWidth;
		ensureArgs().putInt(ARG_REQUESTED_WIDTH, mRequestedWidth);
	}
	
	public void setHeight(int aHeight) {
		mRequestedHeight = aHeight;
		ensureArgs().putInt(ARG_REQUESTED_HEIGHT, mRequestedHeight);
	}
}
