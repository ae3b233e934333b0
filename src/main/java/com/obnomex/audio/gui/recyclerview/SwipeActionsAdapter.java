package com.obnomex.audio.gui.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An interface for {@see RecyclerView.Adapter} to work with {@see SwipeDeleteCallback}
 */
public interface SwipeActionsAdapter
{
    RecyclerView getRecyclerView();

    /**
     * When this returns false, the item gets no movement flags, so it can be neither dragged nor
     * swiped.
     */
    boolean isSwipeable(int position);

    void removeItem(int position);

    void moveItem(int fromPosition, int toPosition);

    Context getContext();
}
