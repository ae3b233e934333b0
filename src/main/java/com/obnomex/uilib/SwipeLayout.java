package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * List row whose last child (the front view) can be dragged to the left over the children behind
 * it (for example a delete button at the right edge). Released past half the width of the views
 * behind, the front stays open and shows them; released past half its own width, it slides out and
 * the listener is told. close() slides the front back. A locked layout cannot be dragged.
 */
public class SwipeLayout extends FrameLayout {
	public interface SwipeListener {
		/**
		 * The front view was swiped all the way out.
		 * @param direction Direction of the swipe, Gravity.LEFT
		 */
		void onSwiped(int direction);
	}

	protected SwipeListener mListener;
	protected final ViewDragHelper mDragHelper;
	/**
	 * Offset of the front view, kept so a new layout pass does not snap it back.
	 */
	protected int mFrontLeft = 0;
	protected boolean mSwipedOut = false;
	protected boolean mSwipeLocked = false;

	public SwipeLayout(Context aContext) {
		this(aContext, null);
	}

	public SwipeLayout(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		mDragHelper = ViewDragHelper.create(this, new DragCallback());
	}

	public void setSwipeListener(SwipeListener aListener) {
		mListener = aListener;
	}

	public void setSwipeLocked(boolean aLocked) {
		mSwipeLocked = aLocked;
	}

	/**
	 * Slides the front view back over the views behind it.
	 */
	public void close() {
		View lFront = getFrontView();
		mSwipedOut = false;
		if (lFront != null && mDragHelper.smoothSlideViewTo(lFront, 0, lFront.getTop())) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	protected View getFrontView() {
		return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
	}

	/**
	 * The widest of the views behind the front view.
	 */
	protected int getBackWidth() {
		int lWidth = 0;
		for (int i = 0; i < getChildCount() - 1; i++) {
			lWidth = Math.max(lWidth, getChildAt(i).getWidth());
		}
		return lWidth;
	}

	@Override
	protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
		super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);
		View lFront = getFrontView();
		if (lFront != null && mFrontLeft != 0) {
			lFront.offsetLeftAndRight(mFrontLeft);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent aEvent) {
		return mDragHelper.shouldInterceptTouchEvent(aEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		mDragHelper.processTouchEvent(aEvent);
		return true;
	}

	@Override
	public void computeScroll() {
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private class DragCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View aChild, int aPointerId) {
			return !mSwipeLocked && aChild == getFrontView();
		}

		@Override
		public void onViewCaptured(View aChild, int aPointerId) {
			// The list must not take over the gesture once the row is being dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public int getViewHorizontalDragRange(View aChild) {
			return aChild.getWidth();
		}

		@Override
		public int clampViewPositionHorizontal(View aChild, int aLeft, int aDx) {
			return Math.max(-aChild.getWidth(), Math.min(0, aLeft));
		}

		@Override
		public int clampViewPositionVertical(View aChild, int aTop, int aDy) {
			return aChild.getTop();
		}

		@Override
		public void onViewPositionChanged(View aChild, int aLeft, int aTop, int aDx, int aDy) {
			mFrontLeft = aLeft;
		}

		@Override
		public void onViewReleased(View aChild, float aXVel, float aYVel) {
			int lLeft = aChild.getLeft();
			int lBackWidth = getBackWidth();
			int lTarget;
			if (lLeft < -aChild.getWidth() / 2) {
				lTarget = -aChild.getWidth();
			} else if (lBackWidth > 0 && lLeft < -lBackWidth / 2) {
				lTarget = -lBackWidth;
			} else {
				lTarget = 0;
			}
			mDragHelper.settleCapturedViewAt(lTarget, aChild.getTop());
			ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
		}

		@Override
		public void onViewDragStateChanged(int aState) {
			View lFront = getFrontView();
			// Told once, when the front view has come to rest outside.
			if (aState == ViewDragHelper.STATE_IDLE && lFront != null && !mSwipedOut
					&& lFront.getWidth() > 0 && lFront.getLeft() <= -lFront.getWidth()) {
				mSwipedOut = true;
				if (mListener != null) {
					mListener.onSwiped(Gravity.LEFT);
				}
			}
		}
	}
}
