/*
 * Replaces LinearLayoutManager's smooth scrolling with a LinearSmoothScroller that lines the
 * target item up with the list's start and scrolls at a fixed speed per inch. Each
 * smoothScrollToPosition call builds a new scroller, sets the target and starts it. The scroller
 * asks the enclosing manager for the scroll direction.
 */
package com.obnomex.audio.gui.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Linear layout manager whose smooth scrolling snaps the target item to the start.
 */
public class SnappingLinearLayoutManager extends LinearLayoutManager
{
    /**
     * This value is divided by densityDpi to get milliseconds per pixel: at 440 dpi that is 110 /
     * 440 = 0.25 ms, so a 1000 pixel scroll takes about 250 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 110f;

    private class SmoothScroller extends LinearSmoothScroller
    {
        public SmoothScroller(Context context)
        {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition)
        {
            // Delegating to the outer manager makes the direction follow its orientation and
            // reverseLayout.
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference()
        {
            // Only vertical snapping is overridden; horizontal lists keep the scroller's default
            // preference.
            return SNAP_TO_START;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
        {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }
    }

    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
