/*
 * Runs when removal is confirmed. If the device is offline, it shows a notice that a connection is
 * needed and resets the row. If it is online, it passes the holder's current bookmark to
 * onItemLongClicked.
 */
package com.obnomex.app.online.bookmarks.adapter

import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.BookmarkAction
import net.netzindianer.lr.R

class RemoveBookmarkAction(private val viewHolder: BookmarksAdapter.BookmarkViewHolder, private val activated: Boolean) : BookmarkAction() {
    override fun execute() {
        if (!App.get().networkPolicy.isOnline) {
            App.get().dialogFactory.createFromResource(R.string.internet_connection_needed_to_remove).apply {
                setPositiveButton(R.string.ok, null)
            }.show()
            viewHolder.resetItem(activated)
        } else {
            viewHolder.interactor.onItemLongClicked(viewHolder.currentBookmark)
        }
    }
}
