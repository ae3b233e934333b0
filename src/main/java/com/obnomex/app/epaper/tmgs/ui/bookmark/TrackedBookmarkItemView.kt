/*
 * A bookmark row whose swipe is locked. With a valid external subscription, pressing the bookmark
 * button shows a "removed" or "bookmarked" dialog before the base class toggles the bookmark.
 */
package com.obnomex.app.epaper.tmgs.ui.bookmark

import android.view.View
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.util.DialogType
import com.obnomex.p4p.tmgs.TmgsResultsAdapter

class TrackedBookmarkItemView(
    appNavigator: AppEventManager,
    adapter: TmgsResultsAdapter?,
    view: View?,
    viewType: Int
) :
    ArticleItemView(appNavigator, adapter, view, viewType) {

    init {
        this.swipeLayout?.setSwipeLocked(true)
    }

    override fun onClick(v: View?) {
        when (v) {
            this.bookmarkButton -> if(hasValidExternalAbo()) {
                // This is read before super.onClick toggles the button, so it holds the state from
                // before the tap.
                val selected = this.bookmarkButton.isActivated
                if (selected) {
                    DialogType.showDialog(DialogType.ARTICLE_BOOKMARK_REMOVED)
                } else {
                    DialogType.showDialog(DialogType.ARTICLE_BOOKMARKED)
                }
            }
        }
        // Runs for every view, including the bookmark button, so the toggle or login prompt of the
        // base class still happens.
        super.onClick(v)
    }
}
