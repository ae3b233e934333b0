package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of page marks, one per page, added to the given container. The mark of the current page
 * is selected (View.setSelected), so its drawable can show that state. Tapping a mark selects it
 * and asks the callback to show that page.
 */
public class PageControl implements View.OnClickListener {

    public interface Callback {
        /**
         * Creates the mark for the page, not yet attached to the container.
         */
        View createPageCtrlItem(int index);

        void setCurrentPage(int page);
    }

    protected final Callback callback;
    protected final View[] items;

    public PageControl(ViewGroup container, Callback callback, int count) {
        this.callback = callback;
        items = new View[count];
        container.removeAllViews();
        for (int i = 0; i < count; i++) {
            items[i] = callback.createPageCtrlItem(i);
            items[i].setOnClickListener(this);
            container.addView(items[i]);
        }
        setSelectedIndex(0, false);
    }

    /**
     * Selects the mark of the page; an index out of range selects none. With notify the callback
     * is asked to show the page.
     */
    public void setSelectedIndex(int index, boolean notify) {
        for (int i = 0; i < items.length; i++) {
            items[i].setSelected(i == index);
        }
        if (notify && index >= 0 && index < items.length) {
            callback.setCurrentPage(index);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == v) {
                setSelectedIndex(i, true);
            }
        }
    }
}
