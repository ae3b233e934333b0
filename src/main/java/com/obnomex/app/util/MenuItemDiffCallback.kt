/*
 * Matches menu items by label rather than id, so relabeling an item reads as removal and
 * insertion; any other field difference marks the item changed.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items

class MenuItemDiffCallback : DiffUtil.ItemCallback<Items>() {

    override fun areContentsTheSame(oldItem: Items, newItem: Items): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: Items, newItem: Items): Boolean {
        return oldItem.label == newItem.label
    }
}
