/*
 * Callbacks for view holders when a touched row is released or selected.
 */
package com.obnomex.audio.gui.recyclerview;

public interface ItemTouchViewHolder {

    void onItemClear();

    void onItemSelected();
}
