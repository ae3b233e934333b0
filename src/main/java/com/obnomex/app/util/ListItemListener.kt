/*
 * Declares click and long-click callbacks for OnlineBookmark list items.
 */
package com.obnomex.app.util

import com.obnomex.app.data.bookmark.online.OnlineBookmark

interface ListItemListener {

    fun onItemClicked(bookmark: OnlineBookmark)

    fun onItemLongClicked(bookmark: OnlineBookmark)

}
