/*
 * An ItemTouchHelper callback that lets rows be dragged to reorder them and swiped toward the
 * start to reveal a delete button drawn behind the row. While a swipe is drawn, onChildDraw
 * shrinks the row's translation to the button width and paints buttons cached per position.
 * onSwiped makes that position the open row and keeps its buttons for tap handling. A touch
 * listener on the RecyclerView sends touches inside the open row to a GestureDetector, whose
 * confirmed single tap removes the item through the adapter when it lands on a button. Touches
 * outside the row queue the position for a redraw instead. attachToRecyclerView installs both the
 * helper and the listener.
 */
package com.obnomex.audio.gui.recyclerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import androidx.core.view.ViewCompat;

import com.obnomex.audio.HtmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.netzindianer.lr.R;

/**
 * Item touch callback for {@link RecyclerView}, customized for deleting items by swiping.
 *
 * View holders implementing {@link ItemTouchViewHolder} are notified when an item is cleared.
 */
public class SwipeDeleteCallback extends ItemTouchHelper.Callback {
    private final SwipeActionsAdapter adapter;
    /**
     * Adapter position of the row currently swiped open; a negative value means no row is open.
     */
    private int activePosition = RecyclerView.NO_POSITION;
    /**
     * Positions waiting for notifyItemChanged so their rows redraw closed; the overridden add
     * ignores duplicates, so each position is notified once per flush.
     */
    private Queue<Integer> pendingRemovals;
    private float swipeThreshold = 0.5f;
    /**
     * Buttons per adapter position, created lazily while drawing and emptied after each completed
     * swipe.
     */
    private Map<Integer, List<SwipeButton>> buttonsCache;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The loop stops at the first button whose last drawn bounds contain the tap.
            for (SwipeButton button : buttons) {
                if (button.handleTap(e.getX(), e.getY()))
                    break;
            }
            // The tap is reported as handled even when no button was hit.
            return true;
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no open row, events pass through untouched.
            if (activePosition < 0)
                return false;

            // Only the y coordinate is checked against the row's global visible rect, so any x
            // inside the row's vertical band counts as inside.
            Point point = new Point((int) event.getRawX(), (int) event.getRawY());

            if (!(v instanceof RecyclerView))
                return false;

            // The holder is null when the open row is not currently laid out; events then pass
            // through.
            RecyclerView.ViewHolder activeHolder = adapter.getRecyclerView().findViewHolderForAdapterPosition(activePosition);
            if (activeHolder == null)
                return false;
            View childView = activeHolder.itemView;
            Rect rect = new Rect();
            childView.getGlobalVisibleRect(rect);

            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
                if (rect.top < point.y && rect.bottom > point.y) {
                    gestureDetector.onTouchEvent(event);
                } else {
                    // A touch outside the open row queues it for a redraw and marks no row as
                    // open.
                    pendingRemovals.add(activePosition);
                    activePosition = -1;
                    notifyPendingItems();
                }
            }
            // Always returning false lets the RecyclerView and ItemTouchHelper still receive every
            // event.
            return false;
        }
    };
    private List<SwipeButton> buttons;
    /**
     * Fills its bounds with a themed color and centers an icon in it. It remembers the last drawn
     * bounds and position so a later tap can be matched to the right item.
     */
    public class SwipeButton {
        private RectF bounds;
        private int color;
        private Bitmap icon;
        private int position;

        public SwipeButton(Context context) {
            this.color = HtmlUtils.resolveThemeAttribute(context, R.attr.color_p4pAudio_playlist_edit_swipe_background);
            this.icon = BitmapFactory.decodeResource(context.getResources(), 2131231396);
        }

        public boolean handleTap(float x, float y) {
            // Bounds stay null until the button has been drawn once, so earlier taps miss.
            if (bounds != null && bounds.contains(x, y)) {
                adapter.removeItem(this.position);
                return true;
            }
            return false;
        }

        public void draw(Canvas c, RectF bounds, int position) {
            Paint p = new Paint();
            p.setColor(color);
            c.drawRect(bounds, p);
            Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            // The icon is centered without scaling: bounds 200 wide and an icon 48 wide give dx
            // 76, so the icon spans left+76 to left+124.
            float dx = (bounds.width() - src.width()) / 2;
            float dy = (bounds.height() - src.height()) / 2;
            Rect dst = new Rect((int) (bounds.left + dx), (int) (bounds.top + dy), (int) (bounds.left + dx + src.width()), (int) (bounds.top + dy + src.height()));
            c.drawBitmap(icon, src, dst, p);

            this.bounds = bounds;
            this.position = position;
        }
    }

    /**
     * Pixel width of one delete button, read from a dimension resource.
     */
    public int deleteWidth;

    public SwipeDeleteCallback(SwipeActionsAdapter adapter) {
        this.adapter = adapter;
        this.deleteWidth = adapter.getContext().getResources().getDimensionPixelSize(R.dimen.p4p_audio_playlist_swipe_delete_width);
        this.buttons = new ArrayList<>();
        this.gestureDetector = new GestureDetector(adapter.getContext(), gestureListener);
        this.buttonsCache = new HashMap<>();
        pendingRemovals = new LinkedList<Integer>() {
            @Override
            public boolean add(Integer o) {
                if (contains(o)) {
                    return false;
                }
                return super.add(o);
            }
        };
    }

    /**
     * Drains the queue and notifies a change for each non-negative position, so those rows are
     * rebound and drawn closed.
     */
    private synchronized void notifyPendingItems() {
        while (!pendingRemovals.isEmpty()) {
            int pos = pendingRemovals.poll();
            if (pos > -1) {
                adapter.getRecyclerView().getAdapter().notifyItemChanged(pos);
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder.itemView;

        // Restores the elevation that onChildDraw saved in the tag, then clears the tag so the
        // next gesture records a fresh value.
        Object tag = view.getTag(com.cleverpush.R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            ViewCompat.setElevation(view, (float) tag);
        }
        view.setTag(com.cleverpush.R.id.item_touch_helper_previous_elevation, null);

        view.setTranslationX(0f);
        view.setTranslationY(0f);
        if (viewHolder instanceof ItemTouchViewHolder)
            ((ItemTouchViewHolder) viewHolder).onItemClear();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 disables both drag and swipe for rows the adapter marks as not swipeable.
        if (!adapter.isSwipeable(viewHolder.getAdapterPosition()))
            return 0;
        // movement flags: drag up/down, swipe towards start
        return 200723;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int position = viewHolder.getAdapterPosition();
        View itemView = viewHolder.itemView;

        // A negative position means the holder is no longer bound, so nothing is drawn and no row
        // counts as open.
        if (position < 0) {
            activePosition = position;
            return;
        }

        // action state 1: swiping
        if (actionState == 1 && dX < 0) {
            List<SwipeButton> buffer = new ArrayList<>();

            if (!buttonsCache.containsKey(position)) {
                buffer.add(new SwipeButton(viewHolder.itemView.getContext()));
                buttonsCache.put(position, buffer);
            } else {
                buffer = buttonsCache.get(position);
            }

            // The finger offset is scaled so a full-width swipe exposes exactly the buttons: with
            // one button, deleteWidth 200 and a row 1000 wide, dX -500 becomes -100 and dX -1000
            // becomes -200.
            dX = buffer.size() * dX * deleteWidth / itemView.getWidth();

            float right = itemView.getRight();
            // Each button gets an equal share of the exposed width; buttons are laid out right to
            // left from the row's right edge.
            float dButtonWidth = (-1) * dX / buffer.size();
            for (SwipeButton button : buffer) {
                float left = right - dButtonWidth;
                button.draw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), position);
                right = left;
            }
        }

        // The tag marks that the row was already lifted in this gesture; raising it one above the
        // highest sibling draws it over the other rows.
        if (isCurrentlyActive && itemView.getTag(com.cleverpush.R.id.item_touch_helper_previous_elevation) == null) {
            Float originalElevation = ViewCompat.getElevation(itemView);

            float maxElevation = 0;
            int n = recyclerView.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = recyclerView.getChildAt(i);
                if (child == itemView) {
                    continue;
                }

                float elevation = ViewCompat.getElevation(child);
                if (elevation > maxElevation) {
                    maxElevation = elevation;
                }
            }

            ViewCompat.setElevation(itemView, maxElevation + 1);
            itemView.setTag(com.cleverpush.R.id.item_touch_helper_previous_elevation, originalElevation);
        }

        // Translating by the scaled dX stops the row from sliding past the button area.
        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move was accepted after the adapter reordered its
        // data.
        adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A different row that was open is queued so it redraws closed.
        if (activePosition != position)
            pendingRemovals.add(activePosition);
        activePosition = position;
        // The swiped row keeps its cached buttons so taps can hit them; otherwise the list is
        // emptied and taps hit nothing. The cache is then cleared, so the next swipe builds new
        // buttons.
        if (this.buttonsCache.containsKey(activePosition))
            buttons = buttonsCache.get(activePosition);
        else
            buttons.clear();
        buttonsCache.clear();
        // The threshold is half the total button width: one button with deleteWidth 200 gives 100,
        // and no buttons give 0.
        swipeThreshold = (0.5f * buttons.size() * deleteWidth);
        notifyPendingItems();
    }

    public ItemTouchHelper attachToRecyclerView(RecyclerView recyclerView) {
        ItemTouchHelper helper = new ItemTouchHelper(this);
        helper.attachToRecyclerView(recyclerView);
        // setOnTouchListener replaces any touch listener already set on the RecyclerView.
        recyclerView.setOnTouchListener(touchListener);
        return helper;
    }

}
