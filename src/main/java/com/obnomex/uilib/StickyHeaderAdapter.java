package com.obnomex.uilib;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * simple {@link RecyclerView} adapter with a sticky header that will stick to the top until the section it
 * groups is reached and allow a simple interface
 * @param <T> ViewHolder type, normally a class implementing {@link RecyclerView.ViewHolder}
 */
public abstract class StickyHeaderAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    
    /** SparseArray that will use the item view type as key in order to easily load cached views */
    protected SparseArray<T> headerCache = new SparseArray<>();
    /** Current header view that will always be displayed at the top */
    protected T currentHeader;
    /** Latest position of the current header view */
    protected int currentHeaderPosition;
    /** RecyclerView that will contain this adapter */
    protected RecyclerView recyclerView;
    /** Decoration object that will be added to the RecyclerView */
    protected StickyHeaderDecoration headerDecoration;
    /** simple data observer that will clear the cached data */
    protected RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        // A full data-set change clears the cache; a range change that covers the current header
        // has it rebound on the next draw.
        @Override
        public void onChanged() {
            headerCache.clear();
            currentHeader = null;
        }
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (currentHeaderPosition >= positionStart && currentHeaderPosition < positionStart + itemCount) {
                currentHeader = null;
            }
        }
    };
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.headerDecoration = new StickyHeaderDecoration(recyclerView);
        this.recyclerView = recyclerView;
        this.recyclerView.addItemDecoration(this.headerDecoration);
        // Registering the same observer twice throws IllegalStateException, which is swallowed so
        // a repeated attach goes on.
        try {
            registerAdapterDataObserver(dataObserver);
        } catch (Throwable e) {
        }
    }
    
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(this.headerDecoration);
        recyclerView.removeOnItemTouchListener(this.headerDecoration.touchListener);
        this.recyclerView = null;
        // Cached holders were created for the old RecyclerView and are dropped along with it.
        headerCache.clear();
        currentHeader = null;
        try {
            // Unregistering an observer that is not registered throws, which is swallowed here.
            unregisterAdapterDataObserver(dataObserver);
        } catch (Throwable e) {
        }
    }
    
    /**
     * checks whether the item at the given position is a header or not
     * @param position position of the item
     * @return true if it's a header item or false if its not
     */
    public abstract boolean isStickyHeader(int position);
    
    /**
     * simple {@link RecyclerView.ItemDecoration} that will allow the header callbacks
     */
    public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
        /** gesture listener that will correctly dispatch tap events to the header */
        private final StickyHeaderAdapter<T>.StickyHeaderDecoration.HeaderTapListener tapListener = new HeaderTapListener();
        private final GestureDetector gestureDetector;
        private int headerHeight;
        /**
         * Bottom edge of the sticky header as last drawn; touches and taps at or above it belong
         * to the header.
         */
        private int headerTop;
        /** touch listener added to the RecyclerView for the header */
        private RecyclerView.OnItemTouchListener touchListener;
        
        public StickyHeaderDecoration(RecyclerView recyclerView) {
            this.gestureDetector = new GestureDetector(recyclerView.getContext(), tapListener);
            recyclerView.addOnItemTouchListener(touchListener = new RecyclerView.OnItemTouchListener() {
                // Routes a touch to the first clickable child of the header that contains the
                // point, otherwise to the header view itself. A consumed event is also fed to the
                // gesture detector for tap detection.
                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                    View receiver = null;
                    if (null != currentHeader) {
                        receiver = currentHeader.itemView;
                        if (receiver instanceof ViewGroup) {
                            ViewGroup vg = (ViewGroup) receiver;
                            for (int i = 0; i < vg.getChildCount(); i++) {
                                View child = vg.getChildAt(i);
                                if (child.isClickable()) {
                                    Rect globalRect = new Rect();
                                    child.getGlobalVisibleRect(globalRect);
                                    if (e.getX() >= globalRect.left && e.getX() <= globalRect.right && e.getY() >= globalRect.top && e.getY() <= globalRect.bottom) {
                                        receiver = child;
                                        break;
                                    }
                                }
                            }
                        }
                        // If the child refuses the event, it goes to the header's root view
                        // instead.
                        boolean handled = receiver.dispatchTouchEvent(e);
                        if (!handled && receiver != currentHeader.itemView) {
                            receiver = currentHeader.itemView;
                            handled = receiver.dispatchTouchEvent(e);
                        }
                        if (handled) {
                            tapListener.setTappedView(receiver);
                            gestureDetector.onTouchEvent(e);
                            // The header is drawn only by this decoration, so its pressed state
                            // shows only once the list redraws.
                            receiver.postInvalidate();
                            StickyHeaderAdapter.this.recyclerView.postInvalidate();
                        }
                    }
                    if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        // The later redraw shows the header's state after release.
                        StickyHeaderAdapter.this.recyclerView.postInvalidateDelayed(300);
                    }
                }
                // Claims touches at or above the drawn header bottom, and only while a header
                // exists.
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                    return e.getY() <= headerTop && currentHeader != null;
                }
                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
            });
        }
        
        /**
         * Each frame, draws the header of the section holding the first visible child. Nothing is
         * drawn when that child has no adapter position or no header precedes it.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final View topChild = parent.getChildAt(0);
            if (null == topChild) return;
            final int topChildPosition = parent.getChildAdapterPosition(topChild);
            if (topChildPosition == -1) return;
            // find first previous position that behaves like a header view
            final int headerPosition = getHeaderPositionForItem(topChildPosition);
            if (headerPosition < 0) return;
            // ask for the current header view and init it by the specified position
            // create a new header view for the item view type and bind it with the given position
            final View currentHeader = getHeaderViewForItem(headerPosition);
            // measure and lay out the header
            if (null != currentHeader) {
                // Width is exactly the list width and height is unconstrained, both less the list
                // padding, so the header takes its natural height.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), currentHeader.getLayoutParams().width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), currentHeader.getLayoutParams().height);
                currentHeader.measure(childWidthSpec, childHeightSpec);
                headerHeight = currentHeader.getMeasuredHeight();
                // Reset to the full height every frame; a pushing header below lowers it further
                // on.
                headerTop = headerHeight;
                currentHeader.layout(0, 0, currentHeader.getMeasuredWidth(), headerTop);
                final int contactPoint = currentHeader.getBottom();
                final View childInContact = getChildInContact(parent, contactPoint);
                // If no child crosses the header's bottom edge, nothing is drawn this frame.
                if (null == childInContact) return;
                
                // find the next header item overlapping the sticky header so it can push the sticky header up
                View behindHeader = null;
                // Looks among children whose top lies between 0 and the header bottom. A sticky
                // header is picked, and a later one replaces it only if it lies wholly above the
                // current pick.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child.getTop() >= 0 && child.getTop() <= contactPoint) {
                        int childPosition = parent.getChildAdapterPosition(child);
                        if (childPosition >= 0 && isStickyHeader(childPosition) && (behindHeader == null || behindHeader.getTop() > child.getBottom())) {
                            behindHeader = child;
                        }
                    }
                }
                int behindHeaderPosition = parent.getChildAdapterPosition(behindHeader);
                if (behindHeaderPosition >= 0 && isStickyHeader(behindHeaderPosition)) {
                    c.save();
                    // Header height 60 with the next header top at 40: the header is drawn 20
                    // higher, and taps count only down to y 40.
                    this.headerTop = behindHeader.getTop();
                    c.translate(0, this.headerTop - currentHeader.getHeight());
                    currentHeader.draw(c);
                    c.restore();
                } else {
                    c.save();
                    c.translate(0, 0);
                    currentHeader.draw(c);
                    c.restore();
                }
            }
        }
        
        /**
         * reads the cached item view for the given position that should behave
         * like a header view and updates it's value by the position<br>
         * the view will be created if no cached view is found.
         * @param headerPosition position of the item that should behave like a header item
         * @return the initialized view
         */
        private View getHeaderViewForItem(int headerPosition) {
            // There is one holder per view type, separate from the list's own holders, and it is
            // rebound only when the header position changes.
            if (currentHeader == null || currentHeaderPosition != headerPosition) {
                final int layoutResId = getItemViewType(headerPosition);
                T holder = headerCache.get(layoutResId);
                if (null == holder) {
                    holder = onCreateViewHolder(recyclerView, layoutResId);
                    headerCache.put(layoutResId, holder);
                }
                onBindViewHolder(holder, headerPosition);
                currentHeader = holder;
                currentHeaderPosition = headerPosition;
            }
            return currentHeader.itemView;
        }
        
        /**
         * finds the first item at or before the given position that is a sticky header
         * @param itemPosition the position where to start
         * @return the first sticky header found or -1 if not such item is found
         */
        private int getHeaderPositionForItem(int itemPosition) {
            // Walks back one position at a time, so the cost per frame grows with the distance to
            // the section start.
            for (int i = itemPosition; i >= 0; --i) {
                if (isStickyHeader(i)) {
                    return i;
                }
            }
            return -1;
        }
        
        /**
         * finds the child view that spans the bottom border of the sticky header
         * @param parent parent {@link ViewGroup} that contains the views
         * @param contactPoint bottom border of the header view
         * @return the child view crossing the contact point or null if no such child exists
         */
        private View getChildInContact(ViewGroup parent, int contactPoint) {
            View childInContact = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                    childInContact = child;
                    break;
                }
            }
            return childInContact;
        }
        
        /** gesture listener that correctly handles the morphed sticky header tap */
        private class HeaderTapListener extends GestureDetector.SimpleOnGestureListener {
            private View tappedView;
            
            public void setTappedView(View tappedView) {
                this.tappedView = tappedView;
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // tappedView is the last view that consumed a header touch; releases below the
                // drawn header bottom are ignored.
                if (e.getY() <= headerTop && tappedView != null) {
                    recyclerView.playSoundEffect(SoundEffectConstants.CLICK);
                    tappedView.performClick();
                    return true;
                }
                return false;
            }
        }
        
    }
    
}
