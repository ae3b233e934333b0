/*
 * Diffs fixed old and new resort lists by position, matching resorts by number and treating any
 * other field difference as a content change.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.reader.model.html.HtmlResort

class ResortListDiffCallback(
    private val oldItems: List<HtmlResort>,
    private val newItems: List<HtmlResort>
) : DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]

        // Unlike the item callback for resorts, the title is ignored here, so a retitled resort
        // updates in place instead of being removed and reinserted.
        return old.number == new.number
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun getOldListSize(): Int {
        return oldItems.size
    }
}
