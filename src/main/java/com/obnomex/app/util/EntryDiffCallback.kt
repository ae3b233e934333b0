package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.data.bookmark.online.OnlineBookmark

/**
 * Bookmarks count as the same item by id, and their contents match only when they are
 * fully equal.
 */
class EntryDiffCallback : DiffUtil.ItemCallback<OnlineBookmark>() {
    override fun areContentsTheSame(oldItem: OnlineBookmark, newItem: OnlineBookmark): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: OnlineBookmark, newItem: OnlineBookmark): Boolean {
        return oldItem.id == newItem.id
    }
}
