/*
 * Shows a bookmarked article row where swiping, the delete view and the bookmark button all open a
 * confirmation dialog before the bookmark is removed. Confirming posts the item on the
 * "EV_TMGS_ITEM" event. Cancelling closes the swipe layout, or reactivates the button when the
 * button opened the dialog.
 */
package com.obnomex.app.epaper.tmgs.ui.bookmark

import android.view.View
import com.obnomex.app.managers.AppEventManager
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.BookmarkAction
import com.obnomex.p4p.tmgs.TmgsResultsAdapter
import net.netzindianer.lr.R

class BookmarkItemView(appNavigator: AppEventManager, adapter: TmgsResultsAdapter?, view: View?, viewType: Int) :
    ArticleItemView(appNavigator, adapter, view, viewType) {

    init {
        this.swipeLayout?.setSwipeListener(this)
    }

    override fun onSwiped(level: Int) {
        showRemoveBookmarkDialog(true)
    }

    override fun onClick(v: View?) {
        when (v) {
            this.bookmarkButton -> {
                showRemoveBookmarkDialog(false)
            }
            this.deleteView -> {
                showRemoveBookmarkDialog(true)
            }
            else -> super.onClick(v)
        }
    }

    /**
     * On the button path the button is switched off at once, so it already looks removed while the
     * dialog is open. DeleteDismissAction switches it back on when the user cancels.
     */
    private fun showRemoveBookmarkDialog(closeSwipeOnCancel: Boolean) {
        if(!closeSwipeOnCancel) {
            this.bookmarkButton.isActivated = false
        }

        val b = App.get().dialogFactory.createFromResource(R.string.remove_bookmark_message)
        b.setTitle(R.string.remove_bookmark_title)
        b.setPositiveButton(R.string.remove_bookmark, DeleteConfirmAction(this))
        b.setNegativeButton(R.string.cancel, DeleteDismissAction(closeSwipeOnCancel, this))
        // Dismissing the dialog without pressing a button gets the same handling as Cancel.
        b.setCancelListener(DeleteDismissAction(closeSwipeOnCancel, this))

        b.show()
    }

    private class DeleteDismissAction(private val closeSwipe: Boolean, private val owner: BookmarkItemView) :
        BookmarkAction() {

        /**
         * closeSwipe is true for swipe and delete-view requests and false for the bookmark button,
         * so each cancel undoes only what its request changed.
         */
        override fun perform() {
            if(!closeSwipe) {
                owner.bookmarkButton.isActivated = true
            } else {
                owner.swipeLayout?.close()
            }

        }
    }

    private class DeleteConfirmAction(private val owner: BookmarkItemView) : BookmarkAction() {

        override fun perform() {
            EventPoster.post("EV_TMGS_ITEM", owner.item)
        }
    }
}
