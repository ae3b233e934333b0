/*
 * Undoes a cancelled or dismissed remove dialog by resetting the row through resetItem.
 */
package com.obnomex.app.online.bookmarks.adapter

import com.obnomex.p4p.core.BookmarkAction

class RestoreAction(private val viewHolder: BookmarksAdapter.BookmarkViewHolder, private val activated: Boolean) : BookmarkAction() {
    override fun execute() {
        viewHolder.resetItem(activated)
    }
}
