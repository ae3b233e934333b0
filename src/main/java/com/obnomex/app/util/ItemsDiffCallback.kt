/*
 * Diffs two fixed snapshots of menu items by position: items are matched by id and count as
 * changed when any field differs. The lists are read by index, so they must not change while a
 * diff runs.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items

class ItemsDiffCallback(
    private val oldItems: List<Items>,
    private val newItems: List<Items>
) : DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]

        return old.id == new.id
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun getOldListSize(): Int {
        return oldItems.size
    }
}
